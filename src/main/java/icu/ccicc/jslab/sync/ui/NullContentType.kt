package icu.ccicc.jslab.sync.ui

/**
 * Every item, including null, maps to null, so all items share one content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
