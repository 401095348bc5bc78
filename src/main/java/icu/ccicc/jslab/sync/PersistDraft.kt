/*
 * Saves the editor draft, waiting 350 ms first unless immediate is set, and turns write failures
 * into a notice.
 */
package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.data.SavedEditorDraft

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun persistDraft(viewModel: SyncViewModel, immediate: Boolean, savedDraft: SavedEditorDraft?) {
    // If the coroutine is cancelled during this wait, delay throws and the write never runs.
    if (!immediate) delay(350)
    // Cancellation is rethrown so the coroutine ends normally; any other exception only shows the
    // notice.
    try { viewModel.drafts.write(savedDraft) }
    catch (error: CancellationException) { throw error }
    catch (_: Exception) { viewModel.notice("手机草稿保存失败，请先导出脚本以保留修改", true) }
}
