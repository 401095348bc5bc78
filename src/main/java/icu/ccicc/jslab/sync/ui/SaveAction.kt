/*
 * Callback with no arguments that calls save on the view model.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class SaveAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
