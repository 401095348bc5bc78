/*
 * Callback object with no arguments that calls dismissOverwrite on the view model.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class CancelOverwriteAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOverwrite()
    }
}
