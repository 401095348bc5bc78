/*
 * Immutable snapshot of caret position, buffer size, undo and redo availability and search-match
 * counts.
 */
package icu.ccicc.jslab.sync.ui.editor

internal data class EditorStatus(
    val line: Int = 1,
    val column: Int = 1,
    val lines: Int = 1,
    val bytes: Long = 0,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val matches: Int = 0,
    val matchIndex: Int = 0,
)
