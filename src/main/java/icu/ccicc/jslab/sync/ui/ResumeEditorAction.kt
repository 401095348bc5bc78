/*
 * Callback with no arguments that calls resumeEditor on the view model.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class ResumeEditorAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resumeEditor()
    }
}
