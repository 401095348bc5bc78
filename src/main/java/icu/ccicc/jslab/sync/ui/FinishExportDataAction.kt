/*
 * Passes the possibly null Uri from the data export launcher to the view model's finishExport.
 */
package icu.ccicc.jslab.sync.ui

import android.net.Uri

import icu.ccicc.jslab.sync.SyncViewModel

class FinishExportDataAction(private val viewModel: SyncViewModel) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        viewModel.finishExport(uri)
    }
}
