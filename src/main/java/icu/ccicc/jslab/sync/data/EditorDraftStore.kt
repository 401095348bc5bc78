package icu.ccicc.jslab.sync.data

interface EditorDraftStore {
    /**
     * Returns null when there is no draft, so callers must handle that case.
     */
    suspend fun read(): SavedEditorDraft?
    suspend fun write(draft: SavedEditorDraft?)
}
