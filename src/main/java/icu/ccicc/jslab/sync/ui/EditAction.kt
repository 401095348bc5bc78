/*
 * Callback that takes a name and passes it to the view model's edit.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class EditAction(private val viewModel: SyncViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.edit(name)
    }
}
