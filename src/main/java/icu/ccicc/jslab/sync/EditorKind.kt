/*
 * Two kinds of buffer an EditorDocument can hold; Script is its default.
 */
package icu.ccicc.jslab.sync

enum class EditorKind {
    Script,
    ScriptData,
}
