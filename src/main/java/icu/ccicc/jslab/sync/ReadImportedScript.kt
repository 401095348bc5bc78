/*
 * Reads a script picked through a content Uri, taking its display name from the resolver and its
 * text by decoding the whole stream as UTF-8, and returns both with the expected device id as an
 * ImportedScript.
 */
package icu.ccicc.jslab.sync

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

import icu.ccicc.jslab.sync.protocol.decodeUtf8

internal fun readImportedScript(viewModel: SyncViewModel, uri: Uri, expectedDeviceId: String?): ImportedScript {
    val resolver = viewModel.getApplication<Application>().contentResolver
    val requestedName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // The name is null when the query returns no cursor or no row, or lacks the column.
        if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
    }
    val content = resolver.openInputStream(uri)?.use { decodeUtf8(it.readBytes()) }
    // Only content is required; a missing name still produces a result.
    if (content == null) throw IllegalArgumentException("无法读取文件")
    return ImportedScript(requestedName, content, expectedDeviceId)
}
