/*
 * Flow collector that turns each Unit signal into a discovery attempt, gated on the view model's
 * auto-connect and draft state.
 */
package icu.ccicc.jslab.sync

import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryCollector(private val viewModel: SyncViewModel) : FlowCollector<Unit> {
    /**
     * 自动连接开启且草稿已加载时开始扫描设备。
     */
    override suspend fun emit(value: Unit) {
        if (viewModel.autoConnect && viewModel.draftLoaded) viewModel.startDiscovery()
    }
}
