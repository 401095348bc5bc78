/*
 * Builds the app's whole Compose UI from three view-model flows: screen state, link state and
 * settings. SyncApp shows either the open editor or a scaffold whose bottom bar switches between
 * the workspace list and settings, then draws its dialogs on top of whichever branch is shown. The
 * local flags dialog, leaving and reloading live in SyncApp and are set only by the callbacks it
 * passes down. Clicks call into the view model, and its new state flows back in through
 * collectAsState. The smaller composables (Panel, NoticeBar, BusyBar, ScriptRow, FileNameDialog)
 * hold only short-lived UI state, such as an open menu or a typed name.
 */
package icu.ccicc.jslab.sync.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import icu.ccicc.jslab.sync.Notice
import icu.ccicc.jslab.sync.ScreenState
import icu.ccicc.jslab.sync.SyncViewModel
import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.data.SyncPreferences
import icu.ccicc.jslab.sync.data.ThemeMode
import icu.ccicc.jslab.sync.protocol.ScriptFile
import java.text.DateFormat
import java.util.Date

// The fixed labels, icons and panels of these screens are held once in SyncAppSlots.

/**
 * The whole app: home and settings behind the bottom bar, the editor while one is open, and the
 * dialogs over both.
 */
@Composable
fun SyncApp(model: SyncViewModel) {
    // The State object itself is kept, not only its value, so ExportLauncher and HomePageRedirect
    // receive the State and can read its value when their effects run, rather than a snapshot from
    // this composition.
    val state = model.screen.collectAsState()
    val link by model.link.collectAsState()
    val settings by model.settings.collectAsState()
    val screen = state.value
    // The selected tab is an index compared against Destination ordinals below, so it stays
    // correct only while it matches the order of Destination.entries; rememberSaveable keeps it
    // across activity recreation.
    val destination = rememberSaveable { mutableIntStateOf(0) }
    // Plain remember, not saveable, so a dialog opened here is not restored after activity
    // recreation; null means no dialog was opened from a click.
    var dialog by remember { mutableStateOf<FileDialog?>(null) }
    // Set by back with unsaved changes; the leave dialog below reads it.
    var leaving by remember { mutableStateOf(false) }
    // Set by the editor's reload request; the reload confirmation below reads it.
    var reloading by remember { mutableStateOf(false) }
    // Each launcher opens the system create-document picker with its MIME type, and the chosen URI
    // goes to the matching finish action on the model.
    val exportData = rememberLauncherForActivityResult(CreateDocument("application/json"), FinishExportDataAction(model))
    val exportFile =
        rememberLauncherForActivityResult(CreateDocument("application/javascript"), FinishExportFileAction(model))
    // A cancelled picker yields null, which is ignored instead of being passed to import.
    val importer = rememberLauncherForActivityResult(OpenDocument()) { uri -> if (uri != null) model.import(uri) }
    // Keyed on the export id, so the effect restarts only when a different export is requested,
    // including when the id goes back to null, and not on every screen change.
    LaunchedEffect(screen.export?.id) { ExportLauncher(state, exportData, exportFile).run() }
    // Restarts whenever homePageRequest changes; the redirect is handed the tab state along with
    // the screen state.
    LaunchedEffect(screen.homePageRequest) { HomePageRedirect(state, destination).run() }
    // Editor state (undo history, search) is kept while the document is parked and dropped once
    // another document replaces it or it closes.
    val editorStates = rememberSaveableStateHolder()
    // Null when no document is loaded; each change of id disposes the previous effect, which is
    // the point where EditorStateDisposer can drop state for the document being replaced.
    val editorId = screen.editor?.id
    DisposableEffect(editorId) { EditorStateDisposer(editorId, editorStates) }
    // Called further down with a file name when a workspace row is opened.
    val open = OpenAction(model)
    // The theme wraps both branches and every dialog, so a theme change from settings restyles all
    // of them at once.
    SyncTheme(settings.theme) {
        val editor = screen.editor
        // Both checks are needed: an editor that is held but not open is a parked draft, so the
        // scaffold is shown and the workspace offers to resume it.
        if (screen.editorOpen && editor != null) {
            // With unsaved changes, back only raises the leave dialog; a clean document closes
            // straight away.
            val onBack: () -> Unit = { if (editor.dirty) leaving = true else model.closeEditor() }
            // The handler is composed only in this branch, so on the home and settings tabs system
            // back keeps its default behaviour.
            BackHandler(onBack = onBack)
            // Saved UI state is scoped per document id, so two documents never share editor state
            // inside editorStates.
            editorStates.SaveableStateProvider(editor.id) {
                // For delete, the size comes from the device listing and falls back to 0 when the
                // file is not listed there, and the dirty flag chooses the warning text in the
                // delete dialog. The device id is read at tap time. Adopting the draft parks the
                // editor and asks for a new handshake.
                EditorScreen(
                    screen, link, EditAction(model), onBack, SaveAction(model), { model.exportEditor() }, DismissEditorNoticeAction(model),
                    onEditData = { model.openStorage(editor.name) },
                    onReloadData = { reloading = true },
                    onDelete = {
                        val size = link.files.find { it.name == editor.name }?.size ?: 0
                        dialog = FileDialog.Delete(ScriptFile(editor.name, size), editor.dirty, link.device?.id)
                    },
                    onDraftAction = { model.parkEditor(retryHandshake = true) },
                )
            }
        } else {
            // The scaffold's inner padding is applied to the column so the content clears the
            // bottom navigation bar.
            Scaffold(
                bottomBar = { BottomNavigation(destination.intValue) { destination.intValue = it } },
                containerColor = MaterialTheme.colorScheme.background,
            ) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    // Any destination other than Workspace counts as settings, for both the header
                    // and the body.
                    val home = destination.intValue == Destination.Workspace.ordinal
                    Header(if (home) "JSLab Sync" else Destination.Settings.title)
                    // Both bars compose nothing when there is no notice or no busy label, so they
                    // take no space when idle.
                    NoticeBar(screen.notice, DismissNoticeAction(model))
                    BusyBar(screen)
                    if (home) {
                        // While any operation is busy, idle turns off create, import and the
                        // wear-app launch.
                        val idle = screen.busy == null
                        // Padding is applied before horizontalScroll, so the 8dp margin stays
                        // fixed while the buttons scroll inside it.
                        Row(Modifier.padding(horizontal = 8.dp).horizontalScroll(rememberScrollState())) {
                            // Each triple is label, enabled flag and click action. Disconnect
                            // ignores idle and is enabled in Connecting as well as Ready, so a
                            // link can be dropped mid-connect or while an operation runs. The
                            // wear-app button needs both idle and Ready.
                            listOf<Triple<String, Boolean, () -> Unit>>(
                                Triple("新建", idle) { dialog = FileDialog.Create },
                                Triple("导入", idle) { importer.launch(arrayOf("*/*")) },
                                Triple("打开手环应用", idle && link.phase == ConnectionPhase.Ready) { model.launchWearApp() },
                                Triple("断开连接", link.phase != ConnectionPhase.Disconnected) { model.disconnect() },
                            ).forEach { (label, enabled, action) -> TextButton(action, enabled = enabled) { Text(label) } }
                        }
                        // Rename opens its dialog only when canRename approves the name; otherwise
                        // the tap does nothing. Delete from the list leaves dirty at the Delete
                        // default. Both dialogs capture the current device id when they open, and
                        // the later call receives that captured id.
                        WorkspaceScreen(
                            screen, link, SearchAction(model), RefreshAction(model), DiscoverAction(model),
                            ResumeEditorAction(model),
                            { open(it.name) },
                            { if (model.canRename(it.name)) dialog = FileDialog.Rename(it, link.device?.id) },
                            { dialog = FileDialog.Delete(it, deviceId = link.device?.id) },
                            { model.export(it.name) },
                            { model.openStorage(it.name) },
                        )
                    } else {
                        // The settings screen only receives values and callbacks; every change
                        // goes through the view model and returns as new settings.
                        SettingsScreen(settings, SetThemeAction(model), SetProxyAction(model), FontsComingSoonAction(model))
                    }
                }
            }
        }
        // The dialog also requires editorOpen, so it is not drawn once the editor has closed or
        // been parked by some other path.
        if (leaving && screen.editorOpen) {
            // Keep parks the draft, discard closes the editor, and continue only hides the dialog;
            // each choice clears leaving before it calls the model.
            AlertDialog(
                onDismissRequest = { leaving = false },
                confirmButton = { TextButton({ leaving = false; model.parkEditor() }, content = SyncAppSlots.leaveKeep) },
                dismissButton = {
                    TextButton({ leaving = false; model.closeEditor() }, content = SyncAppSlots.leaveDiscard)
                    TextButton({ leaving = false }, content = SyncAppSlots.leaveContinue)
                },
                icon = SyncAppSlots.leaveIcon,
                title = SyncAppSlots.leaveTitle,
                text = SyncAppSlots.leaveText,
            )
        }
        // The confirmation needs a loaded editor for its name; confirming reopens that script's
        // storage with reload set.
        if (reloading && editor != null) {
            AlertDialog(
                onDismissRequest = { reloading = false },
                confirmButton = {
                    TextButton(
                        { reloading = false; model.openStorage(editor.name, reload = true) },
                        content = SyncAppSlots.reloadConfirm,
                    )
                },
                dismissButton = { TextButton({ reloading = false }, content = SyncAppSlots.reloadDismiss) },
                title = SyncAppSlots.reloadTitle,
                text = SyncAppSlots.reloadText,
            )
        }
        // Driven by view-model state instead of a local flag, so it stays up until
        // screen.overwrite turns null. Outside taps and the cancel button both end in
        // dismissOverwrite.
        screen.overwrite?.let { pending ->
            AlertDialog(
                onDismissRequest = DismissOverwriteAction(model),
                confirmButton = { TextButton(ConfirmOverwriteAction(model), content = SyncAppSlots.overwriteConfirm) },
                dismissButton = { TextButton(CancelOverwriteAction(model), content = SyncAppSlots.overwriteDismiss) },
                title = SyncAppSlots.overwriteTitle,
                text = { Text("设备上已有 ${pending.name}，确认后将被替换。") },
            )
        }
        // A dialog opened from a click takes priority; only when dialog is null does a pending
        // import name bring up the naming dialog. For example, an import that finishes while the
        // rename dialog is open waits until that dialog closes.
        when (val d = dialog ?: screen.importName?.let { FileDialog.ImportName }) {
            // Create starts with an empty name; confirming clears the dialog before create runs,
            // so a failing create still closes it.
            FileDialog.Create -> FileNameDialog("新建脚本", "新建", "", { dialog = null; model.create(it) }) { dialog = null }
            // Both callbacks go to the model, not to the dialog flag, because this dialog exists
            // only while screen.importName is set.
            FileDialog.ImportName ->
                FileNameDialog("导入脚本", "导入", screen.importName?.name.orEmpty(), NameImportAction(model), DismissImportNameAction(model))
            is FileDialog.Rename ->
                FileNameDialog("重命名 ${d.file.name}", "重命名", d.file.name, { dialog = null; model.rename(d.file.name, it, d.deviceId) }) {
                    dialog = null
                }
            is FileDialog.Delete -> AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    TextButton({ dialog = null; model.delete(d.file.name, d.deviceId) }) {
                        // The confirm label uses the error colour to mark the deletion as
                        // destructive.
                        Text("删除 ${d.file.name}", color = MaterialTheme.colorScheme.error)
                    }
                },
                dismissButton = { TextButton({ dialog = null }, content = SyncAppSlots.cancelLabel) },
                title = { Text("删除 ${d.file.name}？") },
                text = { Text(if (d.dirty) "未保存的修改也会丢失，此操作无法撤销。" else "将从穿戴设备上删除，此操作无法撤销。") },
            )
            // Neither a click-opened dialog nor an import name is pending.
            null -> Unit
        }
    }
}

/**
 * Screen title in the headline style, used above both home and settings.
 */
@Composable
fun Header(title: String) {
    Text(
        title,
        Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        style = MaterialTheme.typography.headlineMedium,
    )
}

/**
 * Full-width rounded card with 16dp inner padding and 8dp between children; the content runs in
 * ColumnScope, so callers can use column modifiers such as weight.
 */
@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * Numbered step: the number sits in the primary colour beside a title and a muted body.
 */
@Composable
fun SetupStep(no: String, title: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(no, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Column {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Items are matched by ordinal, so reordering Destination entries changes which stored index means
 * which tab, including the saved index in SyncApp.
 */
@Composable
fun BottomNavigation(selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        Destination.entries.forEach { destination ->
            NavigationBarItem(
                selected = selected == destination.ordinal,
                onClick = { onSelect(destination.ordinal) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.title) },
            )
        }
    }
}

/**
 * Home: device status, setup steps until the handshake is done, a parked draft, then the script
 * list filtered by the search text.
 */
@Composable
fun WorkspaceScreen(
    state: ScreenState,
    link: LinkState,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onResume: () -> Unit,
    onOpen: (ScriptFile) -> Unit,
    onRename: (ScriptFile) -> Unit,
    onDelete: (ScriptFile) -> Unit,
    onExport: (ScriptFile) -> Unit,
    onStorage: (ScriptFile) -> Unit,
) {
    // The workspace is fully usable only once the link reports Ready; every action gate below
    // builds on this flag.
    val ready = link.phase == ConnectionPhase.Ready
    // Case-insensitive substring match on the name; for example, searching ab keeps Tab.js and
    // drops tool.js.
    val files = link.files.filter { it.name.contains(state.search, ignoreCase = true) }
    // Rows are enabled only when the link is Ready and nothing is busy.
    val row = WorkspaceItemContent(files, ready && state.busy == null, onOpen, onRename, onDelete, onExport, link, onStorage)
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Panel {
                val name = link.device?.name
                // The status line follows the link phase; while disconnected it tells an active
                // device search apart from having no device.
                Text(
                    when (link.phase) {
                        ConnectionPhase.Ready -> "已连接 $name"
                        ConnectionPhase.Connecting -> "正在连接 ${name.orEmpty()}"
                        ConnectionPhase.Disconnected -> if (state.discovering) "正在查找设备…" else "未连接设备"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                // syncedAt is passed to Date as epoch milliseconds and shown as a short local
                // time; with no value the line is left out.
                link.syncedAt?.let {
                    Text(
                        "同步于 ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The handshake retry button appears only until the link is Ready.
                if (!ready) FilledTonalButton(onRetry, content = SyncAppSlots.retryHandshakeLabel)
            }
        }
        // Setup steps stay on screen for every phase before Ready.
        if (!ready) item(content = SyncAppSlots.setupPanel)
        val draft = state.editor
        // A draft card appears only when an editor is held but not shown; resuming is disabled
        // while an operation is busy.
        if (draft != null && !state.editorOpen) {
            item {
                Panel {
                    Text("未保存的草稿：${draft.name}", style = MaterialTheme.typography.titleMedium)
                    FilledTonalButton(onResume, enabled = state.busy == null, content = SyncAppSlots.resumeDraftLabel)
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Controlled field: each keystroke goes to onSearch, and the text shown is
                // whatever state.search returns, so the model owns the query.
                OutlinedTextField(
                    state.search,
                    onSearch,
                    Modifier.weight(1f),
                    placeholder = SyncAppSlots.searchPlaceholder,
                    leadingIcon = SyncAppSlots.searchIcon,
                    singleLine = true,
                )
                // Refresh uses the same gate as the rows: Ready and not busy.
                IconButton(onRefresh, enabled = ready && state.busy == null, content = SyncAppSlots.refreshIcon)
            }
        }
        // The row count is the filtered list's size. A name selector and that same list go to the
        // key and content-type helpers, and NullContentType returns null for every item, so the
        // lambda's index always refers to the filtered list.
        items(
            files.size,
            WorkspaceItemKey({ it.name }, files),
            WorkspaceItemContentType(NullContentType, files),
        ) { index -> row(this, index) }
    }
}

@Composable
fun ScriptRow(
    file: ScriptFile,
    available: Boolean,
    onOpen: (ScriptFile) -> Unit,
    onRename: (ScriptFile) -> Unit,
    onDelete: (ScriptFile) -> Unit,
    onExport: (ScriptFile) -> Unit,
    storageCapable: Boolean,
    onStorage: (ScriptFile) -> Unit,
) {
    // Per-row menu flag; it is remembered per item, so it belongs to one row only.
    var menu by remember { mutableStateOf(false) }
    // Tapping anywhere on the card opens the file, unless available is false, which disables the
    // whole surface.
    Surface(
        { onOpen(file) },
        Modifier.fillMaxWidth(),
        enabled = available,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(formatSize(file.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Box {
                // The menu button shares the row's enabled state, so the menu cannot be opened
                // while the row is unavailable.
                IconButton({ menu = true }, enabled = available) { Icon(Icons.Outlined.MoreVert, "${file.name} 更多操作") }
                // Dismissing outside the menu only closes it; each item also closes it before
                // calling its action.
                DropdownMenu(menu, { menu = false }) {
                    // Shown disabled under another label when the watch cannot store script data.
                    DropdownMenuItem(
                        text = { Text(if (storageCapable) "编辑脚本数据" else "脚本数据（需更新手环）") },
                        onClick = { menu = false; onStorage(file) },
                        leadingIcon = SyncAppSlots.storageIcon,
                        enabled = storageCapable,
                    )
                    // Export, rename and delete are always enabled inside the menu; the only gate
                    // before them is the menu button.
                    DropdownMenuItem(SyncAppSlots.exportLabel, { menu = false; onExport(file) }, leadingIcon = SyncAppSlots.exportIcon)
                    DropdownMenuItem(SyncAppSlots.renameLabel, { menu = false; onRename(file) }, leadingIcon = SyncAppSlots.renameIcon)
                    DropdownMenuItem(SyncAppSlots.deleteLabel, { menu = false; onDelete(file) }, leadingIcon = SyncAppSlots.deleteIcon)
                }
            }
        }
    }
}

@Composable
internal fun NoticeBar(notice: Notice?, onDismiss: () -> Unit) {
    // Nothing is composed without a notice, so the bar takes no space.
    if (notice == null) return
    val scheme = MaterialTheme.colorScheme
    // Error notices use the error container colours for both background and content; other notices
    // use the primary container colours.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (notice.error) scheme.errorContainer else scheme.primaryContainer,
        contentColor = if (notice.error) scheme.onErrorContainer else scheme.onPrimaryContainer,
    ) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(notice.text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // Dismissal is left entirely to the caller.
            IconButton(onDismiss, content = SyncAppSlots.noticeCloseIcon)
        }
    }
}

@Composable
internal fun BusyBar(state: ScreenState) {
    // Composes nothing while not busy; the busy text is the fallback label when there is no
    // progress.
    val busy = state.busy ?: return
    val progress = state.progress
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // With progress, the label is followed by a whole percentage, and toInt truncates: a
        // fraction of 0.456 shows 45%.
        Text(
            progress?.let { "${it.label} ${(it.fraction * 100).toInt()}%" } ?: busy,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Without a fraction the bar is indeterminate; otherwise it reads the fraction through a
        // lambda.
        if (progress == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator({ progress.fraction }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun SettingsScreen(
    settings: SyncPreferences,
    onTheme: (ThemeMode) -> Unit,
    onProxy: (Boolean) -> Unit,
    onFonts: () -> Unit,
) {
    // The composition's context is used to start the browser activity below.
    val context = LocalContext.current
    // Set when no activity can open the link; it drives the failure dialog at the end.
    var linkFailed by remember { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = SyncAppSlots.aboutPanel)
        item {
            Panel {
                Text("主题", style = MaterialTheme.typography.titleMedium)
                // The whole row is selectable, and the RadioButton gets a null onClick, so a tap
                // anywhere on the row picks the mode.
                ThemeMode.entries.forEach { mode ->
                    Row(
                        Modifier.fillMaxWidth().selectable(settings.theme == mode) { onTheme(mode) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(settings.theme == mode, null)
                        Text(
                            when (mode) {
                                ThemeMode.System -> "跟随系统"
                                ThemeMode.Light -> "浅色"
                                ThemeMode.Dark -> "深色"
                            },
                        )
                    }
                }
            }
        }
        item {
            Panel {
                // The row toggles the flag and the Switch gets a null callback, so a tap on either
                // toggles it once.
                Row(
                    Modifier.fillMaxWidth().toggleable(settings.cloudProxy, onValueChange = onProxy),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("云端转发", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "允许手环上的脚本经手机访问网络",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Switch(settings.cloudProxy, null)
                }
            }
        }
        item {
            Panel {
                // Only a click is wired here; the result comes from the passed onFonts.
                Text("字体", Modifier.fillMaxWidth().clickable(onClick = onFonts), style = MaterialTheme.typography.titleMedium)
                Text(
                    "官方网站",
                    Modifier.fillMaxWidth().clickable {
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // VIEW intent; the catch turns that into the dialog below instead of a
                        // crash.
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sync.example")))
                        } catch (_: ActivityNotFoundException) {
                            linkFailed = true
                        }
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        // The version footer is the last item in the list.
        item(content = SyncAppSlots.versionFooter)
    }
    // The dialog is drawn outside the LazyColumn, so it does not scroll with the list.
    if (linkFailed) {
        AlertDialog(
            onDismissRequest = { linkFailed = false },
            confirmButton = { TextButton({ linkFailed = false }, content = SyncAppSlots.linkFailedConfirm) },
            title = SyncAppSlots.linkFailedTitle,
            text = SyncAppSlots.linkFailedText,
        )
    }
}

// The one dialog for create, rename and naming an import.
@Composable
private fun FileNameDialog(
    title: String,
    confirm: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on title: moving to a dialog with another title resets the field to the new initial
    // value. For example, renaming a.js and then b.js gives two different titles, so the second
    // starts from b.js instead of keeping the text typed for a.js.
    var name by remember(title) { mutableStateOf(initial) }
    // Confirm passes the name exactly as typed, and dismissing discards it; the caller decides
    // whether to close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(name) }) { Text(confirm) } },
        dismissButton = { TextButton(onDismiss, content = SyncAppSlots.cancelLabel) },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                name,
                { name = it },
                label = SyncAppSlots.fileNameLabel,
                placeholder = SyncAppSlots.fileNamePlaceholder,
                supportingText = SyncAppSlots.fileNameHint,
                singleLine = true,
            )
        },
    )
}
