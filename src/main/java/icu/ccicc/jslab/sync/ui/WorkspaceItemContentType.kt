package icu.ccicc.jslab.sync.ui

// Maps a lazy list index to the content type of the script at that position.
internal class WorkspaceItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Null results pass through; index must lie within items.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
