/*
 * Runs one operation block, turning timeouts and other exceptions into error notices while
 * non-timeout cancellations propagate. Only the call whose sequence still equals operationSequence
 * clears busy and progress, so an older job cannot reset a newer one's state. That call then
 * starts a queued refresh when the device is Ready.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.data.ConnectionPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update

/**
 * 包装任务的执行与异常处理。捕获常见异常转换为 UI 通知，完成后清理 busy 状态。
 * 操作完成后如 refreshQueued 为 true 且设备仍就绪，则自动触发 refresh。
 */
internal suspend fun SyncViewModel.taskJob(block: suspend () -> Unit, sequence: Long) {
    try {
        block()
    } catch (error: CancellationException) {
        // 仅超时转为通知，其余取消继续向上传递
        if (error !is TimeoutCancellationException) throw error
        notice("操作超时，请检查小米运动健康及手环连接后重试", true)
    } catch (error: Exception) {
        notice(error.message ?: "操作失败，请重试", true)
    } finally {
        if (sequence == operationSequence) {
            mutableScreen.update { it.copy(busy = null, progress = null) }
            if (refreshQueued && link.value.phase == ConnectionPhase.Ready) {
                refreshQueued = false
                refresh()
            }
        }
    }
}
