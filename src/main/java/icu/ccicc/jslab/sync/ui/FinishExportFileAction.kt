/*
 * Passes the possibly null Uri from the file export launcher to the view model's finishExport.
 */
package icu.ccicc.jslab.sync.ui

import android.net.Uri

import icu.ccicc.jslab.sync.SyncViewModel

class FinishExportFileAction(private val viewModel: SyncViewModel) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        viewModel.finishExport(uri)
    }
}
