package icu.ccicc.jslab.sync.ui

/**
 * Every item, including null, maps to null, so no item gets its own key.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
