package icu.ccicc.jslab.sync

import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.protocol.validateStorageDocument
import kotlinx.coroutines.flow.update

/**
 * 保存编辑区当前内容到设备。校验数据、写入设备，并更新编辑区的已保存内容。
 */
internal suspend fun SyncViewModel.save(editor: EditorDocument) {
    requireNotNull(editor.deviceId) { "缺少草稿所属设备，请重新读取" }
    val storageBase = checkNotNull(editor.storageBase) { "缺少原始数据，请重新读取" }
    // Content is validated before writing, so invalid data never reaches the device; it is sent
    // compact, without the display indentation.
    val content = validateStorageDocument(editor.content).toString()
    repository.writeStorage(
        editor.name,
        storageBase,
        content,
        SyncViewModelSaveProgress(this),
    )
    // Re-checked after the write because the link can change while it suspends; if so, the editor
    // is not marked saved.
    require(link.value.device?.id == editor.deviceId && link.value.phase == ConnectionPhase.Ready) { "设备连接已变化，请重新操作" }
    mutableScreen.update {
        it.copy(
            editor = it.editor?.let { current ->
                if (current.id == editor.id) {
                    // Setting savedContent equal to content marks the document as unsaved-free; the
                    // device now holds the written content, so it is the base of the next save.
                    current.copy(
                        content = editor.content,
                        savedContent = editor.content,
                        storageBase = content,
                    )
                } else {
                    current
                }
            },
        )
    }
    persistDraft()
    notice("脚本数据已保存到穿戴设备")
}
