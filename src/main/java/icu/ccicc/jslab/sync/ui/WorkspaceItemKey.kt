package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.protocol.ScriptFile

// Maps a lazy list index to the key of the script at that position.
internal class WorkspaceItemKey(
    private val key: (ScriptFile) -> Any,
    private val items: List<ScriptFile>
) : (Int) -> Any {
    /**
     * index must lie within items; otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
