/*
 * Deletes a named document through the repository, closes the editor if it shows that document,
 * refreshes the listing and reports success.
 */
package icu.ccicc.jslab.sync

internal suspend fun deleteDocument(expectedDeviceId: String?, viewModel: SyncViewModel, name: String) {
    // Throws IllegalArgumentException before anything is deleted when the expected id is null or
    // the connected device has changed.
    require(expectedDeviceId != null && viewModel.link.value.device?.id == expectedDeviceId) { "设备连接已变化，请重新操作" }
    viewModel.repository.delete(name)
    // Both name and device id must match, so a same-named file from another device stays open.
    if (viewModel.screen.value.editor?.name == name && viewModel.screen.value.editor?.deviceId == viewModel.link.value.device?.id) viewModel.closeEditor()
    viewModel.repository.refresh()
    viewModel.notice("已删除 $name")
}
