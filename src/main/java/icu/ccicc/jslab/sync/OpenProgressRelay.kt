/*
 * Function object used as a progress callback while opening a remote file, forwarding each update
 * unchanged to the view model.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.protocol.TransferProgress

internal class OpenProgressRelay(private val viewModel: SyncViewModel) : (TransferProgress) -> Unit {
    /**
     * 把打开远端文件时的传输进度转交给 ViewModel。
     */
    override fun invoke(transfer: TransferProgress) { viewModel.progress(transfer) }
}
