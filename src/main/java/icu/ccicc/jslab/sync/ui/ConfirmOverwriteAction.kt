/*
 * Callback object with no arguments that calls confirmOverwrite on the view model.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class ConfirmOverwriteAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmOverwrite()
    }
}
