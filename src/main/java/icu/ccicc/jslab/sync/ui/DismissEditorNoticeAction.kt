/*
 * Calls the view model's dismissNotice, the same call DismissNoticeAction makes.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class DismissEditorNoticeAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissNotice()
    }
}
