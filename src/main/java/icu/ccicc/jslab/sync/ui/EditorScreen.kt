package icu.ccicc.jslab.sync.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LowPriority
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Textsms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import icu.ccicc.jslab.sync.EditorKind
import icu.ccicc.jslab.sync.ScreenState
import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

/**
 * Editor for the open document in `state.editor`. Saving is offered only while idle, connected and
 * on the phone the file came from; edits go out through `onEdit`.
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
) {
    // With no open document, nothing is composed, so callers can show this screen before a file is
    // loaded.
    val document = state.editor ?: return
    val isDataScript = document.kind == EditorKind.ScriptData
    // Keyed by document id, so the controller and its undo history survive configuration changes
    // but are rebuilt when another document opens. Later changes to `document.content` under the
    // same id do not reset it; only Reload pushes them in.
    val controller = rememberSaveable(document.id, saver = JavaScriptEditorController.saver) {
        JavaScriptEditorController(document.content)
    }
    val editorStatus = controller.status
    // The editor view's callback reads `onEdit` through this holder, so it always calls the latest
    // lambda without rebuilding the view.
    val editorChanged = rememberUpdatedState(onEdit)
    val colorScheme = MaterialTheme.colorScheme
    // Dark mode comes from the surface colour, not the system setting. A surface luminance below
    // 0.5 counts as dark.
    val isDarkColor = colorScheme.surface.luminance() < 0.5f
    val isPreview = LocalInspectionMode.current
    val inProgress = state.busy != null
    val isConnected = link.phase == ConnectionPhase.Ready
    // A null device id means the document is not tied to a phone, so it matches whatever phone is
    // linked.
    val matchesPhone = document.deviceId == null || document.deviceId == link.device?.id
    // The menu and both dialogs use plain `remember`, so they close after activity recreation.
    // Search state below is saved and resets when the document id changes.
    val menuExpanded = remember { mutableStateOf(false) }
    val showSearch = rememberSaveable(document.id) { mutableStateOf(false) }
    val query = rememberSaveable(document.id) { mutableStateOf("") }
    val replace = rememberSaveable(document.id) { mutableStateOf("") }
    val matchCase = rememberSaveable(document.id) { mutableStateOf(false) }
    val useRegex = rememberSaveable(document.id) { mutableStateOf(false) }
    val gotoOpen = remember { mutableStateOf(false) }
    val licenseOpen = remember { mutableStateOf(false) }
    // Only active while search is shown, so the first Back closes the search bar instead of
    // leaving the editor.
    BackHandler(showSearch.value) { showSearch.value = false }
    // Closing the search runs an empty query so that old match highlights are cleared.
    LaunchedEffect(controller, showSearch.value, query.value, matchCase.value) {
        controller.search(if (showSearch.value) query.value else "", matchCase.value)
    }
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
                        // Marks data scripts, then shows saved or unsaved from `document.dirty`.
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
                    IconButton(onBack, enabled = !inProgress) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, editorBackDescription())
                    }
                },
                actions = {
                    IconButton({ showSearch.value = !showSearch.value }) {
                        Icon(Icons.Rounded.Search, editorSearchDescription())
                    }
                    IconButton(onSave, enabled = !inProgress && isConnected && matchesPhone) {
                        Icon(Icons.Rounded.Save, editorSaveDescription())
                    }
                    Box {
                        IconButton({ menuExpanded.value = true }) {
                            Icon(Icons.Rounded.MoreVert, editorMoreDescription())
                        }
                        DropdownMenu(menuExpanded.value, { menuExpanded.value = false }) {
                            DropdownMenuItem(
                                text = { Text(editorSaveMenuLabel()) },
                                leadingIcon = { Icon(Icons.Rounded.Save, null) },
                                onClick = { menuExpanded.value = false; onSave() },
                                enabled = !inProgress && isConnected && matchesPhone,
                            )
                            DropdownMenuItem(
                                text = { Text(editorExportMenuLabel()) },
                                leadingIcon = { Icon(Icons.Rounded.FileDownload, null) },
                                onClick = { menuExpanded.value = false; onExport() },
                                enabled = !inProgress,
                            )
                            HorizontalDivider()
                            // Discards local edits by resetting the editor to the last content
                            // held in `state`.
                            DropdownMenuItem(
                                text = { Text(editorReloadMenuLabel()) },
                                leadingIcon = { Icon(Icons.Rounded.Refresh, null) },
                                onClick = {
                                    menuExpanded.value = false
                                    controller.replaceContent(document.content)
                                },
                                enabled = !inProgress,
                            )
                            // Format and autocomplete are hidden from the menu for data scripts,
                            // which are highlighted as JSON.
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
                            DropdownMenuItem(
                                text = { Text(editorGoToLineMenuLabel()) },
                                leadingIcon = { Icon(Icons.Rounded.LowPriority, null) },
                                onClick = { menuExpanded.value = false; gotoOpen.value = true },
                            )
                            if (!isDataScript) {
                                DropdownMenuItem(
                                    text = { Text(editorAutoCompleteMenuLabel()) },
                                    leadingIcon = { Icon(Icons.Rounded.Textsms, null) },
                                    onClick = { menuExpanded.value = false; controller.showCompletions() },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(editorLicensesMenuLabel()) },
                                leadingIcon = { Icon(Icons.Rounded.Info, null) },
                                onClick = { menuExpanded.value = false; licenseOpen.value = true },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colorScheme.background),
            )
        },
        bottomBar = {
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
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The order below sets priority: a missing connection wins over a phone mismatch,
            // which wins over the data and in-memory notes.
            if (!isDataScript || !isConnected) {
                Surface(Modifier.fillMaxWidth(), color = colorScheme.surface) {
                    Text(
                        text = when {
                            !isConnected -> "未连接手机，保存不可用"
                            !matchesPhone -> "此文件来自其他手机，保存至当前手机会覆盖同名文件"
                            isDataScript ->
                                "来自手机的非文本文件（${if (document.truncated) "预览已截断" else "只读"})"
                            else -> "内存编辑：字体较大或特殊字符可能影响体验，可导出到手机后使用外部编辑器"
                        },
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (!isConnected) colorScheme.onErrorContainer else colorScheme.onSurfaceVariant,
                    )
                }
            }
            // With regex off, line breaks typed or pasted into the query are stored as the two
            // characters backslash and `n`, so the query stays on one line. For example, "a",
            // newline, "b" becomes `a\nb`.
            AnimatedVisibility(showSearch.value) {
                EditorSearchBar(
                    query = query.value,
                    replacement = replace.value,
                    matchCase = matchCase.value,
                    useRegex = useRegex.value,
                    onQueryChange = { input: String ->
                        query.value = if (useRegex.value) {
                            input
                        } else {
                            input.replace("\n", "\\n").replace("\r\n", "\\n").replace("\r", "\\n")
                        }
                        controller.search(query.value, matchCase.value)
                    },
                    onReplacementChange = { replace.value = it },
                    onMatchCaseChange = { matchCase.value = it; controller.search(query.value, it) },
                    onRegexChange = {
                        useRegex.value = it
                        query.value = if (it) {
                            query.value
                        } else {
                            query.value.replace("\n", "\\n").replace("\r\n", "\\n").replace("\r", "\\n")
                        }
                        controller.search(query.value, matchCase.value)
                    },
                    onClose = { showSearch.value = false },
                    onNext = { controller.selectNext(); onFind() },
                    onPrevious = { controller.selectPrevious(); onFind() },
                    onReplaceOne = { controller.replaceCurrent(replace.value) },
                    onReplaceAll = { controller.replaceAll(replace.value) },
                )
            }
            Box(Modifier.fillMaxSize().background(colorScheme.surface)) {
                // Layout previews cannot load the editor view, so the raw text is shown in a
                // monospace font instead.
                if (isPreview) {
                    Text(document.content, Modifier.padding(4.dp), colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace)
                } else {
                    val editorPalette = EditorPalette.from(
                        colorScheme = colorScheme,
                        isDark = isDarkColor,
                    )
                    // Highlights JSON for data scripts and JavaScript for everything else.
                    JavaScriptEditorView(
                        controller = controller,
                        language = if (isDataScript) TextMateLanguage.Json else TextMateLanguage.JavaScript,
                        onTextChange = { changed: String, edited: Boolean ->
                            if (edited) editorChanged.value(changed)
                        },
                        onUndoStateChange = { canUndo: Boolean, canRedo: Boolean ->
                            controller.applyUndoState(canUndo, canRedo)
                        },
                        isDarkTheme = isDarkColor,
                        enabled = !inProgress && isConnected && (!isDataScript || matchesPhone),
                        isFormattable = !isDataScript,
                        modifier = Modifier.fillMaxSize(),
                        colors = editorPalette.colors(),
                        onCursorChange = { controller.updateStatus(it.line, it.column) },
                        surfaceColor = colorScheme.surface,
                    )
                }
                // Drawn over the top edge of the editor while an operation is busy, so it takes no
                // layout space.
                if (inProgress) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
            Surface(Modifier.fillMaxWidth(), color = colorScheme.surface) {
                // Reads the controller status on every composition, so the line and column follow
                // `onCursorChange` updates.
                Text(
                    text = "行 ${editorStatus.line}，列 ${editorStatus.column}" +
                        if (isPreview) {
                            "\n编辑器组件在 Android 设备或模拟器中加载。"
                        } else {
                            ""
                        },
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
    if (gotoOpen.value) {
        // Because this is remembered inside the `if`, the field is filled with the cursor line
        // each time the dialog opens, not with the last value typed.
        val target = remember { mutableStateOf(editorStatus.line.toString()) }
        // Text that is empty or not a number gives null here.
        val parsed = target.value.toIntOrNull()
        AlertDialog(
            onDismissRequest = { gotoOpen.value = false },
            confirmButton = {
                gotoLineDialogBody(controller, parsed, editorStatus, gotoOpen)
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
        // Read once per opening of the dialog, on the main thread during composition. A missing
        // asset makes `AssetManager.open` throw an IOException, which escapes composition.
        val text = remember {
            // The list order sets the order shown in the dialog, with a blank line between files.
            listOf("NOTICE.txt", "Sora-LGPL-2.1.txt", "JavaScript-Grammar-MIT.txt", "Eclipse-TM4E-EPL-2.0.txt").joinToString("\n\n") { asset ->
                context.assets.open("licenses/$asset").bufferedReader().use { it.readText() }
            }
        }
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
