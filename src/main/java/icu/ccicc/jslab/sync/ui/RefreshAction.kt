/*
 * Callback with no arguments that calls refresh on the view model.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class RefreshAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
