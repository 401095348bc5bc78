/*
 * Callback that takes a Boolean toggle value and passes it to the view model's setProxy.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.SyncViewModel

class SetProxyAction(private val viewModel: SyncViewModel) : (Boolean) -> Unit {
    override fun invoke(proxy: Boolean) {
        viewModel.setProxy(proxy)
    }
}
