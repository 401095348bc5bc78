package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

/**
 * Callable wrapper with the same effect as DismissOverwriteAction: it calls dismissOverwrite.
 */
class DismissOverwriteAction2(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOverwrite()
    }
}
