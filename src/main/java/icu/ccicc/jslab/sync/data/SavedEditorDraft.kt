/*
 * Pairs an editor document with a flag recording whether the editor was open.
 */
package icu.ccicc.jslab.sync.data

import icu.ccicc.jslab.sync.EditorDocument

data class SavedEditorDraft(
    val document: EditorDocument,
    val editorOpen: Boolean,
)
