/*
 * Callback that takes a name and passes it to the view model's open.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class OpenAction(private val viewModel: SyncViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.open(name)
    }
}
