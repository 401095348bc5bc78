/*
 * Function object used as an export progress callback; each TransferProgress update is forwarded
 * unchanged to the view model.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.protocol.TransferProgress

internal class ExportProgressRelay(private val viewModel: SyncViewModel) : (TransferProgress) -> Unit {
    /**
     * 把导出时的传输进度转交给 ViewModel。
     */
    override fun invoke(transfer: TransferProgress) {
        viewModel.progress(transfer)
    }
}
