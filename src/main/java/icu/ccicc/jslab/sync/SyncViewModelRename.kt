/*
 * Renames a device file after checking the device, save state and target name, then closes a
 * matching editor and refreshes the file list.
 */
package icu.ccicc.jslab.sync

/**
 * 重命名设备上的文件。要求设备未变化、当前更改已保存，且不覆盖已存在文件。
 */
internal suspend fun SyncViewModel.rename(expectedDeviceId: String?, name: String, newName: String) {
    require(expectedDeviceId != null && link.value.device?.id == expectedDeviceId) { "设备连接已变化，请重新操作" }
    require(canRename(name)) { "请先保存当前更改，再重命名文件" }
    // Same name returns early; otherwise the duplicate check below would reject it.
    if (name == newName) return notice("文件名未更改")
    require(link.value.files.none { it.name == newName }) { "$newName 已存在，重命名操作不会覆盖文件" }
    repository.rename(name, newName)
    screen.value.editor?.let { document ->
        if (document.name == name && screen.value.editor?.deviceId == link.value.device?.id) closeEditor()
    }
    repository.refresh()
    notice("已重命名为 $newName")
}
