/*
 * Calls the view model's dismissOverwrite, the same call CancelOverwriteAction makes.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class DismissOverwriteAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOverwrite()
    }
}
