/*
 * Writes an export document's content as UTF-8 bytes to a Uri, opening it in "wt" mode so existing
 * data is truncated.
 */
package icu.ccicc.jslab.sync

import android.app.Application
import android.net.Uri

internal fun writeExport(viewModel: SyncViewModel, uri: Uri, document: ExportDocument) {
    viewModel.getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use {
        val bytes = document.content.toByteArray(Charsets.UTF_8)
        it.write(bytes)
    } ?: throw IllegalArgumentException("无法写入所选位置")
}
