/*
 * Callback that takes no arguments and forwards the press to the view model's dismissImportName.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class DismissImportNameAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissImportName()
    }
}
