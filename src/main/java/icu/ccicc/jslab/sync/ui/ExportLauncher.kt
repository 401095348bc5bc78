/*
 * Launches the export chosen in the current screen state, using one of two result launchers picked
 * by MIME type. Each launcher opens with the export's name.
 */
package icu.ccicc.jslab.sync.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

import icu.ccicc.jslab.sync.ScreenState

class ExportLauncher(
    private val state: State<ScreenState>,
    private val exportData: ManagedActivityResultLauncher<String, Uri?>,
    private val exportFile: ManagedActivityResultLauncher<String, Uri?>
) {
    suspend fun run() {
        // When the state holds no export, run returns without launching either launcher.
        val export = state.value.export ?: return
        // JSON exports go through the data launcher, everything else through the file launcher
        if (export.mimeType == "application/json") {
            exportData.launch(export.name)
        } else {
            exportFile.launch(export.name)
        }
    }
}
