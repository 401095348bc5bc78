/*
 * Function object that forwards each TransferProgress reported while saving to the view model's
 * progress.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.protocol.TransferProgress

internal class SyncViewModelSaveProgress(
    private val viewModel: SyncViewModel,
) : (TransferProgress) -> Unit {
    override fun invoke(progress: TransferProgress) = viewModel.progress(progress)
}
