/*
 * Callback that receives the selected ThemeMode and passes it unchanged to the view model's
 * setTheme.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel
import icu.ccicc.jslab.sync.data.ThemeMode

class SetThemeAction(private val viewModel: SyncViewModel) : (ThemeMode) -> Unit {
    override fun invoke(theme: ThemeMode) {
        viewModel.setTheme(theme)
    }
}
