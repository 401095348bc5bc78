/*
 * Calls the view model's dismissNotice, the same call DismissEditorNoticeAction makes.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class DismissNoticeAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissNotice()
    }
}
