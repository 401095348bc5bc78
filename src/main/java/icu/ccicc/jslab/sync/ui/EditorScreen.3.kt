package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import icu.ccicc.jslab.sync.EditorDocument
import icu.ccicc.jslab.sync.R
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

/**
 * Every item except word wrap closes the menu before running its action.
 */
@Composable
private fun ColumnScope.EditorDropdownContent(
  locked: Boolean,
  onSave: () -> Unit,
  controller: JavaScriptEditorController,
  signedIn: Boolean,
  connected: Boolean,
  document: EditorDocument,
  linkState: LinkState,
  reloading: Boolean,
  onReload: () -> Unit,
  onEdit: () -> Unit,
  onUpload: () -> Unit,
  onDelete: () -> Unit,
  onExport: () -> Unit,
  menuExpanded: MutableState<Boolean>,
  editOpen: MutableState<Boolean>,
  scheme: ColorScheme,
  exportOpen: MutableState<Boolean>,
) {
  // Save is gated only by locked, not by sign-in or connection.
  DropdownMenuItem(
    text = { Text("保存到手环") },
    onClick = { menuExpanded.value = false; onSave() },
    leadingIcon = {
      Icon(painter = painterResource(R.drawable.ic_action_save), contentDescription = null)
    },
    enabled = !locked,
  )
  DropdownMenuItem(
    text = { Text("查看脚本大小") },
    onClick = { menuExpanded.value = false; editOpen.value = true },
  )
  // Leaves the menu open so the checkbox visibly flips; with onCheckedChange null, the row click
  // is the only toggle.
  DropdownMenuItem(
    text = { Text("自动换行") },
    onClick = { controller.toggleWordWrap() },
    trailingIcon = {
      Checkbox(checked = controller.wordWrap, onCheckedChange = null)
    },
  )
  HorizontalDivider()
  // Same gate as upload and delete plus scriptStorageSupported; when storage is unsupported the
  // item still appears, disabled, under its alternate label.
  val reloadEnabled = !locked && signedIn && connected &&
    document.remoteExists && linkState.scriptStorageSupported
  DropdownMenuItem(
    text = { Text(if (reloading) "重新读取数据" else if (linkState.scriptStorageSupported) "编辑脚本数据" else "脚本数据（需更新手环）") },
    onClick = {
      menuExpanded.value = false
      if (reloading) onReload() else onEdit()
    },
    enabled = reloadEnabled,
  )
  // While reloading, upload and delete are removed from the menu rather than shown disabled, so
  // the menu gets shorter during a reload.
  if (!reloading) {
    val uploadEnabled = !locked && signedIn &&
      connected && document.remoteExists
    DropdownMenuItem(
      text = { Text("上传") },
      onClick = { menuExpanded.value = false; onUpload() },
      enabled = uploadEnabled,
    )
    val deleteEnabled = !locked && signedIn && connected && document.remoteExists
    DropdownMenuItem(
      text = { Text("删除", color = scheme.error) },
      onClick = { menuExpanded.value = false; onDelete() },
      enabled = deleteEnabled,
    )
  }
  HorizontalDivider()
  DropdownMenuItem(
    text = { Text("分享") },
    onClick = { menuExpanded.value = false; onExport() },
  )
  DropdownMenuItem(
    text = { Text("编译文件大小") },
    onClick = { menuExpanded.value = false; exportOpen.value = true },
  )
}

@Composable
private fun EditorScreenBody(
  controller: JavaScriptEditorController,
  locked: Boolean,
  editOpen: MutableState<Boolean>,
) {
  EditorToolbar(controller, locked) { editOpen.value = true }
}
