/*
 * Flow collector that debounces refresh signals by 250 ms before refreshing.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.data.ConnectionPhase

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val viewModel: SyncViewModel) : FlowCollector<Unit> {
    /**
     * 标记待刷新并等待 250ms，之后若界面不忙且连接已就绪则刷新。
     */
    override suspend fun emit(value: Unit) {
        // The flag is set before waiting, so it stays set even when the check below skips the
        // refresh.
        viewModel.refreshQueued = true
        delay(250)
        if (viewModel.mutableScreen.value.busy == null && viewModel.link.value.phase == ConnectionPhase.Ready) viewModel.refresh()
    }
}
