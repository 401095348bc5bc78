/*
 * Flow collector that copies the cloudProxy flag from each preferences emission onto the
 * repository's proxyEnabled property, so the repository follows the latest setting.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.data.SyncPreferences

import kotlinx.coroutines.flow.FlowCollector

internal class ProxyCollector(private val viewModel: SyncViewModel) : FlowCollector<SyncPreferences> {
    /**
     * 收集偏好设置变更，并同步云端代理开关。
     */
    override suspend fun emit(value: SyncPreferences) {
        viewModel.repository.proxyEnabled = value.cloudProxy
    }
}
