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
import icu.ccicc.jslab.sync.ui.`ComposableSingletons$SyncAppKt` as Singletons
import java.text.DateFormat
import java.util.Date

// Every composable lambda in this file captures something; the capture-free ones live in
// ComposableSingletonsSyncAppKt.kt, whose object name the compiler would otherwise generate here.

/**
 * The whole app: home and settings behind the bottom bar, the editor while one is open, and the
 * dialogs over both.
 */
@Composable
fun SyncApp(model: SyncViewModel) {
    val state = model.screen.collectAsState()
    val link by model.link.collectAsState()
    val settings by model.settings.collectAsState()
    val s = state.value
    val destination = rememberSaveable { mutableIntStateOf(0) }
    var dialog by remember { mutableStateOf<FileDialog?>(null) }
    var leaving by remember { mutableStateOf(false) }
    var reloading by remember { mutableStateOf(false) }
    val exportData = rememberLauncherForActivityResult(CreateDocument("application/json"), FinishExportDataAction(model))
    val exportFile =
        rememberLauncherForActivityResult(CreateDocument("application/javascript"), FinishExportFileAction(model))
    val importer = rememberLauncherForActivityResult(OpenDocument()) { uri -> if (uri != null) model.import(uri) }
    LaunchedEffect(s.export?.id) { ExportLauncher(state, exportData, exportFile).run() }
    LaunchedEffect(s.homePageRequest) { HomePageRedirect(state, destination).run() }
    // Editor state (undo history, search) is kept while the document is parked and dropped once
    // another document replaces it or it closes.
    val editorStates = rememberSaveableStateHolder()
    val editorId = s.editor?.id
    DisposableEffect(editorId) { EditorStateDisposer(editorId, editorStates) }
    val open = OpenAction(model)
    SyncTheme(settings.theme) {
        val editor = s.editor
        if (s.editorOpen && editor != null) {
            val onBack: () -> Unit = { if (editor.dirty) leaving = true else model.closeEditor() }
            BackHandler(onBack = onBack)
            editorStates.SaveableStateProvider(editor.id) {
                EditorScreen(
                    s, link, EditAction(model), onBack, SaveAction(model), { model.exportEditor() }, DismissNoticeAction2(model),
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
            Scaffold(
                bottomBar = { BottomNavigation(destination.intValue) { destination.intValue = it } },
                containerColor = MaterialTheme.colorScheme.background,
            ) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    val home = destination.intValue == Destination.Workspace.ordinal
                    Header(if (home) "JSLab Sync" else Destination.Settings.title)
                    NoticeBar(s.notice, DismissNoticeAction(model))
                    BusyBar(s)
                    if (home) {
                        val idle = s.busy == null
                        Row(Modifier.padding(horizontal = 8.dp).horizontalScroll(rememberScrollState())) {
                            listOf<Triple<String, Boolean, () -> Unit>>(
                                Triple("新建", idle) { dialog = FileDialog.Create },
                                Triple("导入", idle) { importer.launch(arrayOf("*/*")) },
                                Triple("打开手环应用", idle && link.phase == ConnectionPhase.Ready) { model.launchWearApp() },
                                Triple("断开连接", link.phase != ConnectionPhase.Disconnected) { model.disconnect() },
                            ).forEach { (label, enabled, action) -> TextButton(action, enabled = enabled) { Text(label) } }
                        }
                        WorkspaceScreen(
                            s, link, SearchAction(model), RefreshAction(model), DiscoverAction(model),
                            ResumeEditorAction(model),
                            { open(it.name) },
                            { if (model.canRename(it.name)) dialog = FileDialog.Rename(it, link.device?.id) },
                            { dialog = FileDialog.Delete(it, deviceId = link.device?.id) },
                            { model.export(it.name) },
                            { model.openStorage(it.name) },
                        )
                    } else {
                        SettingsScreen(settings, SetThemeAction(model), SetProxyAction(model), FontsComingSoonAction(model))
                    }
                }
            }
        }
        if (leaving && s.editorOpen) {
            AlertDialog(
                onDismissRequest = { leaving = false },
                confirmButton = { TextButton({ leaving = false; model.parkEditor() }, content = Singletons.`lambda$433890409`) },
                dismissButton = {
                    TextButton({ leaving = false; model.closeEditor() }, content = Singletons.`lambda$-612158886`)
                    TextButton({ leaving = false }, content = Singletons.`lambda$1337287153`)
                },
                icon = Singletons.`lambda$-1485418973`,
                title = Singletons.`lambda$-1617742718`,
                text = Singletons.`lambda$-1750066463`,
            )
        }
        if (reloading && editor != null) {
            AlertDialog(
                onDismissRequest = { reloading = false },
                confirmButton = {
                    TextButton(
                        { reloading = false; model.openStorage(editor.name, reload = true) },
                        content = Singletons.`lambda$1716062695`,
                    )
                },
                dismissButton = { TextButton({ reloading = false }, content = Singletons.`lambda$1451415205`) },
                title = Singletons.`lambda$-335570432`,
                text = Singletons.`lambda$-467894177`,
            )
        }
        s.overwrite?.let { pending ->
            AlertDialog(
                onDismissRequest = DismissOverwriteAction(model),
                confirmButton = { TextButton(ConfirmOverwriteAction(model), content = Singletons.`lambda$-207195734`) },
                dismissButton = { TextButton(DismissOverwriteAction2(model), content = Singletons.`lambda$-471843224`) },
                title = Singletons.`lambda$2036138435`,
                text = { Text("设备上已有 ${pending.name}，确认后将被替换。") },
            )
        }
        when (val d = dialog ?: s.importName?.let { FileDialog.ImportName }) {
            FileDialog.Create -> FileNameDialog("新建脚本", "新建", "", { dialog = null; model.create(it) }) { dialog = null }
            FileDialog.ImportName ->
                FileNameDialog("导入脚本", "导入", s.importName?.name.orEmpty(), NameImportAction(model), DismissImportNameAction(model))
            is FileDialog.Rename ->
                FileNameDialog("重命名 ${d.file.name}", "重命名", d.file.name, { dialog = null; model.rename(d.file.name, it, d.deviceId) }) {
                    dialog = null
                }
            is FileDialog.Delete -> AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    TextButton({ dialog = null; model.delete(d.file.name, d.deviceId) }) {
                        Text("删除 ${d.file.name}", color = MaterialTheme.colorScheme.error)
                    }
                },
                dismissButton = { TextButton({ dialog = null }, content = Singletons.`lambda$-1010534657`) },
                title = { Text("删除 ${d.file.name}？") },
                text = { Text(if (d.dirty) "未保存的修改也会丢失，此操作无法撤销。" else "将从穿戴设备上删除，此操作无法撤销。") },
            )
            null -> Unit
        }
    }
}

@Composable
fun Header(title: String) {
    Text(
        title,
        Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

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
    val ready = link.phase == ConnectionPhase.Ready
    val files: List<Any> = link.files.filter { it.name.contains(state.search, ignoreCase = true) }
    val row = WorkspaceItemContent(files, ready && state.busy == null, onOpen, onRename, onDelete, onExport, link, onStorage)
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Panel {
                val name = link.device?.name
                Text(
                    when (link.phase) {
                        ConnectionPhase.Ready -> "已连接 $name"
                        ConnectionPhase.Connecting -> "正在连接 ${name.orEmpty()}"
                        ConnectionPhase.Disconnected -> if (state.discovering) "正在查找设备…" else "未连接设备"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                link.syncedAt?.let {
                    Text(
                        "同步于 ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (!ready) FilledTonalButton(onRetry, content = Singletons.`lambda$1421199998`)
            }
        }
        if (!ready) item(content = Singletons.`lambda$363307594`)
        val draft = state.editor
        if (draft != null && !state.editorOpen) {
            item {
                Panel {
                    Text("未保存的草稿：${draft.name}", style = MaterialTheme.typography.titleMedium)
                    FilledTonalButton(onResume, enabled = state.busy == null, content = Singletons.`lambda$1435933284`)
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    state.search,
                    onSearch,
                    Modifier.weight(1f),
                    placeholder = Singletons.`lambda$-721494251`,
                    leadingIcon = Singletons.`lambda$-703067498`,
                    singleLine = true,
                )
                IconButton(onRefresh, enabled = ready && state.busy == null, content = Singletons.`lambda$1129049288`)
            }
        }
        items(
            files.size,
            WorkspaceItemKey({ (it as ScriptFile).name }, files),
            WorkspaceItemContentType(NullItemKey, files),
        ) { index -> row(this, index) }
    }
}

@Composable
fun ScriptRow(
    f: ScriptFile,
    available: Boolean,
    onOpen: (ScriptFile) -> Unit,
    onRename: (ScriptFile) -> Unit,
    onDelete: (ScriptFile) -> Unit,
    onExport: (ScriptFile) -> Unit,
    storageCapable: Boolean,
    onStorage: (ScriptFile) -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Surface(
        { onOpen(f) },
        Modifier.fillMaxWidth(),
        enabled = available,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(formatSize(f.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Box {
                IconButton({ menu = true }, enabled = available) { Icon(Icons.Outlined.MoreVert, "${f.name} 更多操作") }
                DropdownMenu(menu, { menu = false }) {
                    // Shown disabled under another label when the watch cannot store script data.
                    DropdownMenuItem(
                        text = { Text(if (storageCapable) "编辑脚本数据" else "脚本数据（需更新手环）") },
                        onClick = { menu = false; onStorage(f) },
                        leadingIcon = Singletons.`lambda$-1001711348`,
                        enabled = storageCapable,
                    )
                    DropdownMenuItem(Singletons.`lambda$-1533666600`, { menu = false; onExport(f) }, leadingIcon = Singletons.`lambda$348054901`)
                    DropdownMenuItem(Singletons.`lambda$1368367287`, { menu = false; onRename(f) }, leadingIcon = Singletons.`lambda$-1044878508`)
                    DropdownMenuItem(Singletons.`lambda$-24566122`, { menu = false; onDelete(f) }, leadingIcon = Singletons.`lambda$1857155379`)
                }
            }
        }
    }
}

@Composable
internal fun NoticeBar(notice: Notice?, onDismiss: () -> Unit) {
    if (notice == null) return
    val scheme = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (notice.error) scheme.errorContainer else scheme.primaryContainer,
        contentColor = if (notice.error) scheme.onErrorContainer else scheme.onPrimaryContainer,
    ) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(notice.text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            IconButton(onDismiss, content = Singletons.`lambda$-1101366224`)
        }
    }
}

@Composable
internal fun BusyBar(state: ScreenState) {
    val busy = state.busy ?: return
    val progress = state.progress
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(
            progress?.let { "${it.label} ${(it.fraction * 100).toInt()}%" } ?: busy,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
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
    val context = LocalContext.current
    var linkFailed by remember { mutableStateOf(false) }
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = Singletons.`lambda$-781203407`)
        item {
            Panel {
                Text("主题", style = MaterialTheme.typography.titleMedium)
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
                Text("字体", Modifier.fillMaxWidth().clickable(onClick = onFonts), style = MaterialTheme.typography.titleMedium)
                Text(
                    "官方网站",
                    Modifier.fillMaxWidth().clickable {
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
        item(content = Singletons.`lambda$1724011627`)
    }
    if (linkFailed) {
        AlertDialog(
            onDismissRequest = { linkFailed = false },
            confirmButton = { TextButton({ linkFailed = false }, content = Singletons.`lambda$-1958078509`) },
            title = Singletons.`lambda$-2133791060`,
            text = Singletons.`lambda$-256522165`,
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
    var name by remember(title) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(name) }) { Text(confirm) } },
        dismissButton = { TextButton(onDismiss, content = Singletons.`lambda$-1010534657`) },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                name,
                { name = it },
                label = Singletons.`lambda$-1005120573`,
                placeholder = Singletons.`lambda$-1988113950`,
                supportingText = Singletons.`lambda$-1241440304`,
                singleLine = true,
            )
        },
    )
}
