/*
 * Callback that takes a name and passes it to the view model's nameImport.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class NameImportAction(private val viewModel: SyncViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.nameImport(name)
    }
}
