/*
 * Flow collector that sends each emitted string to the view model's notice call with the second
 * argument set to true.
 */
package icu.ccicc.jslab.sync

import kotlinx.coroutines.flow.FlowCollector

internal class NoticeCollector(private val viewModel: SyncViewModel) : FlowCollector<String> {
    /**
     * 把事件 Flow 中收到的消息作为提示显示。
     */
    override suspend fun emit(value: String) { viewModel.notice(value, true) }
}
