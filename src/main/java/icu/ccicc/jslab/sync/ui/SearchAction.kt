/*
 * Callback that takes the query text and passes it to the view model's search.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class SearchAction(private val viewModel: SyncViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}
