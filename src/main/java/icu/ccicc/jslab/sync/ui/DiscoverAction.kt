/*
 * Callback object with no arguments that calls discover on the view model.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class DiscoverAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.discover()
    }
}
