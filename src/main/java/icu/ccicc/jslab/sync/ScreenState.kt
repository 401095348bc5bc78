/*
 * Holds screen state as one immutable value whose fields all default to null, false, zero or empty
 * text, so ScreenState() is a blank state.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.protocol.TransferProgress

/**
 * Being a data class, it is changed by copy(), which returns a new instance.
 */
data class ScreenState(
    val busy: String? = null,
    val progress: TransferProgress? = null,
    val editor: EditorDocument? = null,
    val editorOpen: Boolean = false,
    val homePageRequest: Int = 0,
    val discovering: Boolean = false,
    val search: String = "",
    val notice: Notice? = null,
    val export: ExportDocument? = null,
    val overwrite: PendingUpload? = null,
    val importName: ImportedScript? = null,
)
