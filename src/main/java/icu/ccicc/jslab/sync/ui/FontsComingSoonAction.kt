/*
 * Callback with no arguments that calls the view model's fontsComingSoon.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class FontsComingSoonAction(private val viewModel: SyncViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.fontsComingSoon()
    }
}
