/*
 * Builds the script editor screens and their search, menu and go-to-line controls around a
 * JavaScriptEditorController. The main EditorScreen works out busy, connection, device-match and
 * read-only flags from ScreenState and LinkState. It keeps per-document search state that survives
 * recreation and pushes query changes into the controller through a LaunchedEffect. Its top bar,
 * overflow menu, bottom bar and two dialogs all act on that one controller. A second internal
 * EditorScreen hosts the CodeEditor view itself through AndroidView, with a status row and its own
 * go-to-line dialog. SearchPanel draws search and replace fields and reads match counts from
 * controller.status.
 */
package icu.ccicc.jslab.sync.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.LowPriority
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Textsms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import icu.ccicc.jslab.sync.EditorDocument
import icu.ccicc.jslab.sync.EditorKind
import icu.ccicc.jslab.sync.R
import icu.ccicc.jslab.sync.ScreenState
import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.ui.editor.EditorStatus
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController
import io.github.rosemoe.sora.widget.CodeEditor

/**
 * Editor for the open document in `state.editor`. Saving is offered only while idle, connected and
 * on the device the file came from; edits go out through `onEdit`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(
    state: ScreenState,
    link: LinkState,
    onEdit: (String) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onExport: () -> Unit,
    onDismissNotice: () -> Unit,
    onFind: () -> Unit = {},
    onReplace: () -> Unit = {},
    onUndo: () -> Unit = {},
    onRedo: () -> Unit = {},
    onCopy: () -> Unit = {},
    onEditData: () -> Unit = {},
    onReloadData: () -> Unit = {},
    onDelete: () -> Unit = {},
    onDraftAction: () -> Unit = {},
) {
    // With no open document the function returns at once, so no bars or dialogs are shown at all.
    val document = state.editor ?: return
    val isDataScript = document.kind == EditorKind.ScriptData
    // Keyed on document.id, so opening another document builds a fresh controller from its
    // content. The Saver lets the same controller come back after recreation instead of being
    // rebuilt from document.content.
    val controller = rememberSaveable(document.id, saver = JavaScriptEditorController.Saver) {
        JavaScriptEditorController(document.content)
    }
    val editorStatus = controller.status
    // Holds the latest onEdit, so callbacks handed to the editor once can still reach a newer
    // lambda after recomposition.
    val editorChanged = rememberUpdatedState(onEdit)
    val colorScheme = MaterialTheme.colorScheme
    // Dark or light is judged from the theme's actual surface colour, not the system setting. A
    // surface luminance of 0.1 counts as dark and 0.8 as light.
    val isDarkColor = colorScheme.surface.luminance() < 0.5f
    val isPreview = LocalInspectionMode.current
    // Any non-null busy value counts as an operation in progress.
    val inProgress = state.busy != null
    // Only the Ready phase counts as connected; every other phase makes the editor read-only.
    val isConnected = link.phase == ConnectionPhase.Ready
    // A null device id means the document is not tied to a device, so it matches whatever device
    // is linked.
    val matchesDevice = document.deviceId == null || document.deviceId == link.device?.id
    // No typing while busy or offline, nor into a data document from another device.
    val readOnly = !(!inProgress && isConnected && (!isDataScript || matchesDevice))
    // Plain remember, so the menu and both dialogs close after recreation, while the search state
    // below is saved.
    val menuExpanded = remember { mutableStateOf(false) }
    // Keyed on document.id, so switching documents resets the search panel, query, replace text
    // and case flag.
    val showSearch = rememberSaveable(document.id) { mutableStateOf(false) }
    val query = rememberSaveable(document.id) { mutableStateOf("") }
    val replace = rememberSaveable(document.id) { mutableStateOf("") }
    val matchCase = rememberSaveable(document.id) { mutableStateOf(false) }
    val showReplace = rememberSaveable(document.id) { mutableStateOf(false) }
    val gotoOpen = remember { mutableStateOf(false) }
    val licenseOpen = remember { mutableStateOf(false) }
    // Enabled only while the search panel is open, so Back first closes the panel and only a
    // second Back reaches the screen's own handling.
    BackHandler(showSearch.value) { showSearch.value = false }
    // Re-runs whenever the panel opens or closes, the query changes or matchCase flips. A hidden
    // panel sends an empty query, so closing it leaves the controller with no search term.
    LaunchedEffect(controller, showSearch.value, query.value, matchCase.value) {
        controller.search(if (showSearch.value) query.value else "", matchCase.value)
    }
    // imePadding on the Scaffold lifts both bars above the soft keyboard.
    Scaffold(
        modifier = Modifier.imePadding(),
        containerColor = colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = document.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Subtitle text: a dirty data document reads "数据 · 未保存" and a clean plain
                        // script reads "已保存".
                        Text(
                            text =
                                "${if (isDataScript) "数据 · " else ""}${
                                    if (document.dirty) "未保存" else "已保存"
                                }",
                            color = colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                navigationIcon = {
                    EditorBackButton(onBack, inProgress)
                },
                actions = {
                    EditorScreenTopAppBarActions(
                        showSearch, onSave, inProgress, matchesDevice, isConnected, isDataScript, link, menuExpanded,
                        controller, document, onReloadData, onEditData, onSave, onDelete, onExport, gotoOpen,
                        colorScheme, licenseOpen,
                    ) {
                        // Separates the shared menu items above from the editor items below.
                        HorizontalDivider()
                        // Puts document.content back into the controller, replacing whatever the
                        // editor holds. It is disabled while busy.
                        DropdownMenuItem(
                            text = { Text(editorReloadMenuLabel()) },
                            leadingIcon = { Icon(Icons.Rounded.Refresh, null) },
                            onClick = {
                                menuExpanded.value = false
                                controller.replaceContent(document.content)
                            },
                            enabled = !inProgress,
                        )
                        // Formatting and completion are offered only for plain scripts, not for
                        // data documents.
                        if (!isDataScript) {
                            DropdownMenuItem(
                                text = { Text(editorFormatMenuLabel()) },
                                leadingIcon = { Icon(Icons.AutoMirrored.Rounded.FormatListBulleted, null) },
                                onClick = { menuExpanded.value = false; controller.format() },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text(editorUndoMenuLabel()) },
                            leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Undo, null) },
                            onClick = { menuExpanded.value = false; controller.undo() },
                        )
                        DropdownMenuItem(
                            text = { Text(editorRedoMenuLabel()) },
                            leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Redo, null) },
                            onClick = { menuExpanded.value = false; controller.redo() },
                        )
                        if (!isDataScript) {
                            DropdownMenuItem(
                                text = { Text(editorAutoCompleteMenuLabel()) },
                                leadingIcon = { Icon(Icons.Rounded.Textsms, null) },
                                onClick = { menuExpanded.value = false; controller.showCompletions() },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colorScheme.background),
            )
        },
        bottomBar = {
            Column {
                // The toolbar sits in the bottom bar slot above BottomAppBar, so together with
                // imePadding it stays just above the keyboard.
                EditorScreenBody(controller, readOnly, gotoOpen)
                BottomAppBar(
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = MaterialTheme.colorScheme.background,
                    actions = {
                        IconButton({ controller.showCompletions() }) {
                            Icon(Icons.Rounded.Textsms, editorAutoCompleteDescription())
                        }
                        IconButton({ controller.undo() }) {
                            Icon(Icons.AutoMirrored.Rounded.Undo, editorUndoDescription())
                        }
                        IconButton({ controller.redo() }) {
                            Icon(Icons.AutoMirrored.Rounded.Redo, editorRedoDescription())
                        }
                    },
                    floatingActionButton = {
                        SmallFloatingActionButton(
                            onClick = { controller.format() },
                            containerColor = MaterialTheme.colorScheme.surface,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Rounded.FormatListBulleted,
                                editorFormatDescription(),
                            )
                        }
                    },
                )
            }
        },
    ) { padding ->
        if (isPreview) {
            Column(Modifier.fillMaxSize().padding(padding)) {
                Text(document.content, Modifier.padding(4.dp), colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
            }
        } else {
            // The draft banner shows for unsaved changes unless the link is up and the document is
            // on its own device: the first message for another device, the second while offline.
            EditorScreenContent(
                state, onDismissNotice, isDataScript, colorScheme, isConnected, matchesDevice,
                query, replace, matchCase, showReplace, controller, readOnly, showSearch, document, isDarkColor,
                editorChanged, controller.wordWrap, onDraftAction, padding,
            )
        }
    }
    // The dialog and its input exist only while gotoOpen is set. Closing it drops the remembered
    // input.
    if (gotoOpen.value) {
        // Remembered without a key when the dialog appears, so each opening starts from the cursor
        // line at that moment. Later cursor moves don't overwrite what the user types.
        val target = remember { mutableStateOf(editorStatus.line.toString()) }
        // Re-parsed on every recomposition. An empty field or a number too large for Int gives
        // null, which disables the confirm button.
        val parsed = target.value.toIntOrNull()
        AlertDialog(
            onDismissRequest = { gotoOpen.value = false },
            confirmButton = {
                gotoLineConfirmButton(controller, parsed, editorStatus, gotoOpen)
            },
            dismissButton = { TextButton({ gotoOpen.value = false }) { gotoLineCancelLabel() } },
            title = { gotoLineTitle() },
            text = {
                gotoLineField(parsed, editorStatus, target)
            },
        )
    }
    if (licenseOpen.value) {
        val context = LocalContext.current
        // The four license assets under licenses/ are read once per opening, during composition,
        // and joined with a blank line between them. AssetManager.open throws if any one is
        // missing.
        val text = remember {
            listOf("NOTICE.txt", "Sora-LGPL-2.1.txt", "JavaScript-Grammar-MIT.txt", "Eclipse-TM4E-EPL-2.0.txt").joinToString("\n\n") { asset ->
                context.assets.open("licenses/$asset").bufferedReader().use { it.readText() }
            }
        }
        // The text is capped at 420dp high and scrolls, so long licenses don't push the close
        // button off screen.
        AlertDialog(
            onDismissRequest = { licenseOpen.value = false },
            confirmButton = { TextButton({ licenseOpen.value = false }) { noticeCloseLabel() } },
            title = { noticeTitle() },
            text = {
                Text(
                    text,
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }
}

private fun readFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSearchVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setSearchVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun searchQuery(state: MutableState<String>): String {
    return state.value
}

internal fun replaceQuery(state: MutableState<String>): String {
    return state.value
}

internal fun isMatchCase(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setMatchCase(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isReplaceVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setReplaceVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFifthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFifthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSixthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSixthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Back button, disabled while an operation is in progress.
@Composable
private fun EditorBackButton(onBack: () -> Unit, inProgress: Boolean) {
    IconButton(onBack, enabled = !inProgress) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, editorBackDescription())
    }
}

// Top bar actions: a toggle icon button, the save button and the overflow menu.
// The menu holds EditorDropdownContent, then the screen's own items.
@Composable
private fun EditorScreenTopAppBarActions(
    showSearch: MutableState<Boolean>, onSave: () -> Unit, busy: Boolean,
    matchesDevice: Boolean, connected: Boolean, isDataScript: Boolean, linkState: LinkState, menuExpanded: MutableState<Boolean>,
    controller: JavaScriptEditorController, document: EditorDocument, onReload: () -> Unit, onEditData: () -> Unit,
    onUpload: () -> Unit, onDelete: () -> Unit, onExport: () -> Unit, gotoOpen: MutableState<Boolean>, colors: ColorScheme,
    licenseOpen: MutableState<Boolean>, moreItems: @Composable ColumnScope.() -> Unit,
) {
    // Only flips the flag. The LaunchedEffect above then runs the search or clears it.
    IconButton({ showSearch.value = !showSearch.value }) {
        Icon(Icons.Rounded.Search, editorSearchDescription())
    }
    // Save is enabled only while idle, on the document's own device and connected. A data document
    // also needs the watch to support script storage.
    TextButton(onSave, enabled = !busy && matchesDevice && connected && (!isDataScript || linkState.scriptStorageSupported)) {
        Text("保存")
    }
    // The Box anchors the DropdownMenu to the overflow icon button.
    Box {
        IconButton({ menuExpanded.value = true }) {
            Icon(Icons.Rounded.MoreVert, editorMoreDescription())
        }
        // Tapping outside or pressing Back closes the menu through the dismiss callback.
        DropdownMenu(menuExpanded.value, { menuExpanded.value = false }) {
            EditorDropdownContent(
                busy, onSave, controller, matchesDevice, connected, document, linkState, isDataScript, onReload, onEditData,
                onUpload, onDelete, onExport, menuExpanded, gotoOpen, colors, licenseOpen,
            )
            // The caller's items come after the shared items, inside the same menu column.
            moreItems()
        }
    }
}

private fun editorBackDescription() = "返回"

private fun editorSearchDescription() = "搜索"

private fun editorMoreDescription() = "更多"

private fun editorAutoCompleteDescription() = "自动补全"

private fun editorUndoDescription() = "撤销"

private fun editorRedoDescription() = "重做"

private fun editorFormatDescription() = "格式化"

private fun editorReloadMenuLabel() = "重新载入"

private fun editorFormatMenuLabel() = "格式化"

private fun editorUndoMenuLabel() = "撤销"

private fun editorRedoMenuLabel() = "重做"

private fun editorGoToLineMenuLabel() = "跳转到行"

private fun editorAutoCompleteMenuLabel() = "自动补全"

private fun editorLicensesMenuLabel() = "开源许可"

@Composable
private fun gotoLineTitle() = Text("跳转到行")

@Composable
private fun gotoLineCancelLabel() = Text("取消")

@Composable
private fun noticeTitle() = Text("开源许可")

@Composable
private fun noticeCloseLabel() = Text("关闭")

/**
 * Overflow menu items shared by the editor screen. Every item that leaves the screen or opens a
 * dialog first clears menuExpanded, so the menu doesn't stay open behind the result.
 */
@Composable
private fun ColumnScope.EditorDropdownContent(
  busy: Boolean,
  onSave: () -> Unit,
  controller: JavaScriptEditorController,
  matchesDevice: Boolean,
  connected: Boolean,
  document: EditorDocument,
  linkState: LinkState,
  isDataScript: Boolean,
  onReload: () -> Unit,
  onEditData: () -> Unit,
  onUpload: () -> Unit,
  onDelete: () -> Unit,
  onExport: () -> Unit,
  menuExpanded: MutableState<Boolean>,
  gotoOpen: MutableState<Boolean>,
  scheme: ColorScheme,
  licenseOpen: MutableState<Boolean>,
) {
  // Save is gated only by busy, not by the device or connection.
  DropdownMenuItem(
    text = { Text("保存到手环") },
    onClick = { menuExpanded.value = false; onSave() },
    leadingIcon = {
      Icon(painter = painterResource(R.drawable.ic_action_save), contentDescription = null)
    },
    enabled = !busy,
  )
  // Closes the menu and opens the go-to-line dialog, which the main screen draws from gotoOpen.
  DropdownMenuItem(
    text = { Text(editorGoToLineMenuLabel()) },
    onClick = { menuExpanded.value = false; gotoOpen.value = true },
  )
  // The menu is left open here, so the checkbox flips in place. The Checkbox gets a null
  // onCheckedChange, so taps land on the whole item rather than the box alone.
  DropdownMenuItem(
    text = { Text("自动换行") },
    onClick = { controller.toggleWordWrap() },
    trailingIcon = {
      Checkbox(checked = controller.wordWrap, onCheckedChange = null)
    },
  )
  HorizontalDivider()
  // Data actions also need the file to exist on the device and the device to support script
  // storage. A local-only document keeps the item disabled even when connected.
  val dataEnabled = !busy && matchesDevice && connected &&
    document.remoteExists && linkState.scriptStorageSupported
  // Label choice: a data document shows the reload text. A plain script shows the edit-data text
  // when storage is supported, and otherwise the text asking for an update. That last case is
  // always disabled, because dataEnabled requires storage support.
  DropdownMenuItem(
    text = { Text(if (isDataScript) "重新读取数据" else if (linkState.scriptStorageSupported) "编辑脚本数据" else "脚本数据（需更新手环）") },
    onClick = {
      menuExpanded.value = false
      if (isDataScript) onReload() else onEditData()
    },
    enabled = dataEnabled,
  )
  // For a data document, upload and delete are left out of the menu rather than shown disabled,
  // so its menu is shorter.
  if (!isDataScript) {
    // Upload needs the same idle, matching, connected state and a file that already exists on the
    // device.
    val uploadEnabled = !busy && matchesDevice &&
      connected && document.remoteExists
    DropdownMenuItem(
      text = { Text("上传") },
      onClick = { menuExpanded.value = false; onUpload() },
      enabled = uploadEnabled,
    )
    // Delete uses the same four conditions as upload; only the error colour sets it apart.
    val deleteEnabled = !busy && matchesDevice && connected && document.remoteExists
    DropdownMenuItem(
      text = { Text("删除", color = scheme.error) },
      onClick = { menuExpanded.value = false; onDelete() },
      enabled = deleteEnabled,
    )
  }
  HorizontalDivider()
  // Share is never disabled, whatever the busy, connection or device state.
  DropdownMenuItem(
    text = { Text("分享") },
    onClick = { menuExpanded.value = false; onExport() },
  )
  DropdownMenuItem(
    text = { Text(editorLicensesMenuLabel()) },
    onClick = { menuExpanded.value = false; licenseOpen.value = true },
  )
}

/**
 * Binds the toolbar to the controller and its read-only flag. The toolbar's go-to-line request
 * just raises gotoOpen for the main screen's dialog.
 */
@Composable
private fun EditorScreenBody(
  controller: JavaScriptEditorController,
  readOnly: Boolean,
  gotoOpen: MutableState<Boolean>,
) {
  EditorToolbar(controller, readOnly) { gotoOpen.value = true }
}

/**
 * Editor body that hosts the CodeEditor view. Unlike the main screen, its controller is plain
 * remember, so it lives only while this composable stays in composition. Its theme follows the
 * system dark setting.
 */
@Composable
internal fun EditorScreen(
    document: EditorDocument?,
    content: String,
    status: EditorStatus,
    error: String?,
    onContentChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false
) {
    val controller = remember { JavaScriptEditorController() }
    val darkTheme = isSystemInDarkTheme()
    // The AndroidView factory captures this delegate, so text changes always reach the newest
    // onContentChanged without rebuilding the view.
    val currentOnChanged by rememberUpdatedState(onContentChanged)

    // 文档变化时替换编辑器文本
    LaunchedEffect(document?.id) {
        // Keyed on the id rather than the content, so edits that flow back as new content don't
        // reset the editor text. Only switching documents does.
        if (document != null) controller.replaceContent(document.content)
    }

    // 主题跟随系统
    LaunchedEffect(darkTheme) { controller.applyTheme(darkTheme) }

    // Not saved, so the dialog closes after recreation.
    var showGoToLine by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        // 顶部状态栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "第 ${status.line} 行，第 ${status.column} 列  " +
                    if (error != null) "| $error" else "",
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp
            )
            Spacer(Modifier.weight(1f))
            // Toggles instead of only opening, so tapping the line button again closes the dialog.
            TextButton(onClick = { showGoToLine = !showGoToLine }) {
                Text("#${status.line}", fontFamily = FontFamily.Monospace)
            }
        }

        // The view is created only once a document exists. Later document switches come through
        // the replaceContent effect above, not through a new factory call.
        if (document != null) {
            AndroidView(
                factory = { context ->
                    CodeEditor(context).apply {
                        // The factory runs once per AndroidView, so readOnly and darkTheme are
                        // read only at creation. Later theme changes arrive through
                        // applyTheme, and document switches through replaceContent.
                        controller.attach(this, document.content, darkTheme, { text ->
                            currentOnChanged(text)
                        }, readOnly)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    // Unlike the main screen's dialog, this one starts with an empty field each time it opens.
    if (showGoToLine) {
        var rawInput by remember { mutableStateOf("") }
        // Example with status.lines = 50: "12" gives 12 and enables Go; "60" gives 60, which is
        // out of range, so the field shows an error and Go is disabled; "" gives null with no
        // error.
        val target = rawInput.toIntOrNull()
        AlertDialog(
            onDismissRequest = { showGoToLine = false },
            text = {
                OutlinedTextField(
                    value = rawInput,
                    onValueChange = { input -> rawInput = input.filter { it.isDigit() } },
                    label = { Text("行号") },
                    supportingText = { Text("1–${status.lines}") },
                    isError = rawInput.isNotEmpty() && (target == null || target !in 1..status.lines),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        controller.goToLine(target!!)
                        showGoToLine = false
                    },
                    enabled = target != null && target in 1..status.lines
                ) { Text("Go") }
            }
        )
    }
}

// The line number field of the go-to-line dialog, filled with the cursor line when it opens; it
// takes digits only and is marked when the number is outside 1..status.lines.
@Composable
private fun gotoLineField(target: Int?, status: EditorStatus, input: MutableState<String>) {
    // Non-digits are dropped from every change, so pasting "1a2" leaves "12". A digit string too
    // long for Int parses to null and is marked as an error.
    OutlinedTextField(
        value = input.value,
        onValueChange = { value -> input.value = value.filter { it.isDigit() } },
        label = { Text("行号") },
        supportingText = { Text("1–${status.lines}") },
        isError = input.value.isNotEmpty() && (target == null || target !in 1..status.lines),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

// The confirm button of the go-to-line dialog: enabled only for a line in 1..status.lines; it
// moves the cursor there and closes the dialog.
@Composable
private fun gotoLineConfirmButton(
    controller: JavaScriptEditorController,
    target: Int?,
    status: EditorStatus,
    open: MutableState<Boolean>,
) {
    // target?.let keeps the call clear of null. The dialog closes in any case, even though the
    // enabled check already rules out null.
    TextButton(
        onClick = { target?.let { controller.goToLine(it) }; open.value = false },
        enabled = target != null && target in 1..status.lines,
    ) { Text("跳转") }
}

// Search bar of the editor; the replace row is only shown when showReplace is set.
@Composable
internal fun SearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    replaceQuery: String,
    onReplaceQueryChange: (String) -> Unit,
    matchCase: Boolean,
    onMatchCaseChange: () -> Unit,
    showReplace: Boolean,
    onToggleReplace: () -> Unit,
    controller: JavaScriptEditorController,
    readOnly: Boolean,
    onClose: () -> Unit,
) {
    // Status is read on each composition to drive the match counter and the enabled state of the
    // navigation and replace buttons.
    val status = controller.status
    // Capitalization and autocorrect are turned off, so the keyboard doesn't change search and
    // replace terms before they reach the controller.
    val textOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.None,
        autoCorrectEnabled = false,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                label = { Text(text = stringResource(R.string.search)) },
                trailingIcon = {
                    TextButton(onClick = onMatchCaseChange) {
                        // The match-case label turns bold while case-sensitive matching is on;
                        // that bold text is the only sign of the flag.
                        Text(
                            text = stringResource(R.string.search_match_case),
                            fontWeight = if (matchCase) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                },
                singleLine = true,
                keyboardOptions = textOptions,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Rounded.Close, contentDescription = null)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example: matchIndex 2 and matches 5 show "2/5". A negative match count is shown as
            // 0, so matches -1 with index 0 reads "0/0".
            Text(
                text = "${status.matchIndex}/${status.matches.coerceAtLeast(0)}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // Remembered per controller, so the button keeps the same lambda across
            // recompositions. The down arrow calls nextMatch with previous = true, and the up
            // arrow below calls it without.
            IconButton(onClick = remember(controller) { {
                controller.nextMatch(previous = true)
            } }, enabled = status.matches > 0) {
                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null)
            }
            IconButton(onClick = remember(controller) { {
                controller.nextMatch()
            } }, enabled = status.matches > 0) {
                Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = null)
            }
            TextButton(onClick = onToggleReplace) {
                Text(text = stringResource(R.string.replace))
            }
        }
        if (showReplace) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = replaceQuery,
                    onValueChange = onReplaceQueryChange,
                    label = { Text(text = stringResource(R.string.replace)) },
                    singleLine = true,
                    keyboardOptions = textOptions,
                    modifier = Modifier.weight(1f),
                )
                // Keyed on replaceQuery as well, so the lambda is rebuilt and sends the current
                // replacement text. Without that key it would keep the text from its first
                // composition.
                TextButton(
                    onClick = remember(replaceQuery, controller) { {
                        controller.replaceCurrent(replaceQuery)
                    } },
                    enabled = !readOnly && status.matches > 0,
                ) {
                    Text(text = stringResource(R.string.replace))
                }
                TextButton(
                    onClick = remember(replaceQuery, controller) { {
                        controller.replaceAll(replaceQuery)
                    } },
                    enabled = !readOnly && status.matches > 0,
                ) {
                    Text(text = stringResource(R.string.replace_all))
                }
            }
        }
    }
}

// Case-sensitivity toggle shown in the search panel.
@Composable
private fun MatchCaseToggle(checked: Boolean, onToggle: () -> Unit) {
    // The button's content is only the text "Aa", so the semantics modifier gives screen readers a
    // spoken description.
    IconToggleButton(
        checked = checked,
        onCheckedChange = { onToggle() },
        modifier = Modifier.semantics { contentDescription = "区分大小写" }
    ) {
        Text("Aa")
    }
}

// Reads the latest text-change callback held in state.
internal fun currentOnTextChange(
    state: State<(String) -> Unit>
): (String) -> Unit = state.value

// Writes a new text value into state.
internal fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun rethrow(thrown: Throwable): Nothing {
    throw thrown
}
