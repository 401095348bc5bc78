/*
 * Function object used as a progress callback while opening storage, forwarding each update
 * unchanged to the view model.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.protocol.TransferProgress

internal class OpenStorageProgressRelay(private val viewModel: SyncViewModel) : (TransferProgress) -> Unit {
    /**
     * 把打开储存管理时的传输进度转交给 ViewModel。
     */
    override fun invoke(transfer: TransferProgress) { viewModel.progress(transfer) }
}
