/*
 * Holds the state of the phone-side sync screen, turns user actions into calls on a SyncSession,
 * and keeps an unsaved editor draft on disk. Actions run through task, which allows one labelled
 * operation at a time by checking busy and gives each run an id from operationSequence.
 * cancelOperation advances that counter and clears busy, progress and pending prompts.
 * Construction starts collectors on the settings, error, device-change and change flows, restores
 * the saved draft inside a task, and passes that job to restoreThenDiscover. discover and
 * flushDraft do nothing until draftLoaded is set.
 */
package icu.ccicc.jslab.sync

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.data.EditorDraftStore
import icu.ccicc.jslab.sync.data.FileEditorDraftStore
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.data.Preferences
import icu.ccicc.jslab.sync.data.SavedEditorDraft
import icu.ccicc.jslab.sync.data.SyncPreferences
import icu.ccicc.jslab.sync.data.SyncRepository
import icu.ccicc.jslab.sync.data.SyncSession
import icu.ccicc.jslab.sync.data.SyncSettings
import icu.ccicc.jslab.sync.data.ThemeMode
import icu.ccicc.jslab.sync.data.WearDevice
import icu.ccicc.jslab.sync.protocol.TransferProgress
import icu.ccicc.jslab.sync.protocol.validScriptName
import icu.ccicc.jslab.sync.protocol.validateStorageDocument
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncViewModel @JvmOverloads constructor(
    application: Application,
    session: SyncSession? = null,
    settingsStore: SyncSettings? = null,
    draftStore: EditorDraftStore? = null
) : AndroidViewModel(application) {
    /**
     * The default repository is given viewModelScope, and onCleared closes it.
     */
    internal val repository: SyncSession = session ?: SyncRepository(application, viewModelScope)
    private val preferences: SyncSettings = settingsStore ?: Preferences(application)
    val link: StateFlow<LinkState> = repository.state
    /**
     * Started eagerly, so value holds the default SyncPreferences() until the store emits, and the
     * stored values after that.
     */
    val settings: StateFlow<SyncPreferences> = preferences.flow
        .stateIn(viewModelScope, SharingStarted.Eagerly, SyncPreferences())
    /**
     * The only source of UI state. Every change goes through update, so writes made by concurrent
     * coroutines are applied one after another instead of overwriting each other.
     */
    internal val mutableScreen = MutableStateFlow(ScreenState())
    val screen: StateFlow<ScreenState> = mutableScreen.asStateFlow()
    /**
     * By default the draft is kept as editor-draft.json in the app's private files directory.
     */
    internal val drafts: EditorDraftStore =
        draftStore ?: FileEditorDraftStore(File(application.filesDir, "editor-draft.json"))
    /**
     * Set in the finally block of the restore task. discover and flushDraft check it, so neither
     * runs before the saved draft has been read into the screen state.
     */
    internal var draftLoaded = false

    /**
     * The job of the latest task. cancelOperation cancels it.
     */
    private var operation: Job? = null
    /**
     * Advanced each time a task starts and each time cancelOperation runs. Every task captures its
     * value as an id and passes it to taskJob.
     */
    internal var operationSequence = 0L
    private var discovery: Job? = null
    /**
     * Advanced by each startDiscovery call. Only the scan whose id still matches clears
     * discovering.
     */
    private var discoverySequence = 0L
    /**
     * The device a scan tries first. connect, discover and a handshake retry set it, and discover
     * keeps the old value when no device is linked.
     */
    private var preferredDeviceId: String? = null
    /**
     * Set by parkEditor, and cleared by closeEditor and by a connect that succeeds. When it is
     * set, a connect reopens the parked editor.
     */
    private var resumeAfterConnect = false
    /**
     * Gates startDiscovery. Only disconnect turns it off.
     */
    internal var autoConnect = false
    /**
     * Cleared when the body of a refresh task starts.
     */
    internal var refreshQueued = false
    /**
     * The pending draft write. Each persistDraft call cancels it, so only the newest snapshot gets
     * written.
     */
    private var draftJob: Job? = null

    init {
        autoConnect = true
        viewModelScope.launch { settings.collect(ProxyCollector(this@SyncViewModel)) }
        viewModelScope.launch { repository.errors.collect(NoticeCollector(this@SyncViewModel)) }
        // A device change restarts discovery once the draft has loaded.
        viewModelScope.launch { repository.deviceChanges.collect(DiscoveryCollector(this@SyncViewModel)) }
        viewModelScope.launch { repository.changes.collect(RefreshCollector(this@SyncViewModel)) }
        // Running the restore as a task shows its label while it works. restore holds the job, or
        // null if task refused to start it.
        val restore = task("正在恢复工作区") {
            // A cancelled operation (disconnect) still finishes the read, and a failed read still
            // ends the restore, so discover and flushDraft never stay blocked.
            withContext(NonCancellable) {
                try {
                    // When the read returns null, the screen keeps its defaults. A saved draft
                    // brings back both the document and whether the editor was open.
                    drafts.read()?.let { saved ->
                        mutableScreen.update { state ->
                            state.copy(
                                editor = saved.document,
                                editorOpen = saved.editorOpen,
                                notice = Notice("已恢复上次未保存的草稿")
                            )
                        }
                    }
                } finally {
                    // Set even when read throws. The exception still leaves the task afterwards.
                    draftLoaded = true
                }
            }
        }
        // Launched on its own, so init does not wait for the restore. restoreThenDiscover receives
        // the job, which may be null.
        viewModelScope.launch {
            restoreThenDiscover(restore, this@SyncViewModel)
        }
    }

    /**
     * Replaces any notice already shown, so only the latest one is kept.
     */
    internal fun notice(text: String, error: Boolean = false) {
        mutableScreen.update { it.copy(notice = Notice(text, error)) }
    }

    fun dismissNotice() {
        mutableScreen.update { it.copy(notice = null) }
    }

    fun search(value: String) {
        mutableScreen.update { it.copy(search = value) }
    }

    // Only one operation runs at a time; returns null while another one is busy.
    private fun task(label: String, block: suspend () -> Unit): Job? {
        // busy works as the lock: a non-null label means an operation owns the screen. Starting a
        // task also clears progress left by the previous one.
        if (screen.value.busy != null) return null
        val id = ++operationSequence
        mutableScreen.update { it.copy(busy = label, progress = null) }
        // Created lazily and stored in operation before it starts, so cancelOperation can already
        // reach the job when its body begins.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { taskJob(block, id) }
        operation = job
        job.start()
        return job
    }

    /**
     * Called by the progress relays during reads and writes.
     */
    internal fun progress(value: TransferProgress) {
        mutableScreen.update { it.copy(progress = value) }
    }

    /**
     * Starts a manual rescan. It drops the current operation and the link, and remembers the
     * linked device so the scan tries it first. Example: while linked to A, discover sets
     * preferredDeviceId to A; the scan then connects A if it is listed, and otherwise the first
     * device found.
     */
    fun discover() {
        if (!draftLoaded) return
        autoConnect = true
        preferredDeviceId = link.value.device?.id ?: preferredDeviceId
        cancelOperation()
        repository.disconnect()
        startDiscovery()
    }

    internal fun startDiscovery() {
        // The id is taken before any early return. An older scan that finishes later therefore
        // finds a mismatch and leaves discovering untouched.
        val id = ++discoverySequence
        discovery?.cancel()
        // No scan when auto-connect is off or a link is already connecting or up; discovering is
        // reset so the spinner does not stick.
        if (!autoConnect || link.value.phase != ConnectionPhase.Disconnected) {
            mutableScreen.update { it.copy(discovering = false) }
            return
        }
        discovery = viewModelScope.launch {
            mutableScreen.update { it.copy(discovering = true) }
            try {
                // Up to 15 rounds, 2 s apart, until a device can be connected.
                repeat(15) { attempt ->
                    if (link.value.phase != ConnectionPhase.Disconnected) return@launch
                    // A round skips the scan while a task is busy, but it still counts toward the
                    // 15.
                    if (screen.value.busy == null) {
                        repository.discover()
                        // The preferred device comes first, then the first listed device. If no
                        // device is listed, the round waits and tries again.
                        val device = link.value.devices.firstOrNull { it.id == preferredDeviceId }
                            ?: link.value.devices.firstOrNull()
                        // busy is checked again because repository.discover suspends, and a task
                        // may have started during that call.
                        if (device != null && screen.value.busy == null) {
                            connect(device)
                            return@launch
                        }
                    }
                    // There is no wait after the last round, so a scan that finds nothing makes 14
                    // waits of 2 s, about 28 s plus the scan time.
                    if (attempt < 14) delay(2_000)
                }
                // Reached only after all 15 rounds found nothing to connect to.
                notice("尚未完成握手，请确认设备已连接小米运动健康并打开 JSLab")
            } catch (error: CancellationException) {
                // On the JVM, coroutine cancellation uses this exception type. Rethrowing it keeps
                // a cancelled scan from being reported as a failed handshake.
                throw error
            } catch (_: Exception) {
                notice("握手失败，请检查小米运动健康后重试", error = true)
            } finally {
                // Only the newest discovery clears discovering, so a cancelled older one cannot hide
                // the spinner of its replacement.
                if (id == discoverySequence) mutableScreen.update { it.copy(discovering = false) }
            }
        }
    }

    /**
     * Any running scan is cancelled first, even if a busy task then stops the connect. When the
     * scan itself calls connect, it cancels its own coroutine and returns right after. The
     * handshake runs in its own task job, so cancelling the scan does not stop it.
     */
    fun connect(device: WearDevice) {
        discovery?.cancel()
        if (screen.value.busy != null) return
        autoConnect = true
        preferredDeviceId = device.id
        task("正在与 JSLab 握手") {
            repository.connect(device)
            val editor = screen.value.editor
            // The parked editor reopens only if its draft belongs to this device or to no device.
            // Example: a draft from device A stays parked when connecting to B.
            if (resumeAfterConnect &&
                editor != null &&
                (editor.deviceId == null || editor.deviceId == device.id)
            ) {
                mutableScreen.update { it.copy(editorOpen = true) }
                persistDraft(immediate = true)
            }
            // Skipped when repository.connect throws, so the flag stays set for the next attempt.
            resumeAfterConnect = false
            dismissNotice()
        }
    }

    private fun cancelOperation() {
        // Advancing the counter marks the running task's id as stale before the task is cancelled.
        // Clearing busy here, instead of waiting for the cancelled job, lets a new task start at
        // once. Pending overwrite and import-name prompts are dropped as well.
        operationSequence += 1L
        operation?.cancel()
        mutableScreen.update {
            it.copy(
                busy = null,
                progress = null,
                overwrite = null,
                importName = null
            )
        }
    }

    fun disconnect() {
        // Cleared first, so no scan reconnects by itself afterwards.
        autoConnect = false
        discovery?.cancel()
        cancelOperation()
        repository.disconnect()
        notice("已断开同步连接")
    }

    /**
     * Returns the task job, or null when another operation is busy.
     */
    fun refresh() = task("正在刷新脚本") {
        refreshQueued = false
        repository.refresh()
    }

    fun launchWearApp() = task("正在打开手环应用") {
        repository.launch()
        notice("已请求打开 JSLab")
    }

    fun create(name: String) {
        if (!validScriptName(name)) {
            notice("请输入不含路径的 .js 文件名（最多 128 字符）", error = true)
            return
        }
        // Without a ready link, the new file exists only as a local editor document with empty
        // content. It replaces the current document unless that one is dirty.
        if (link.value.phase != ConnectionPhase.Ready) {
            if (!canReplaceEditor()) return
            mutableScreen.update {
                it.copy(editor = EditorDocument(name = name, content = ""), editorOpen = true)
            }
            persistDraft()
            return
        }
        task("正在新建 $name") {
            // Checks the cached file list and never overwrites. A file added on the device since
            // the last refresh is not seen here.
            require(link.value.files.none { it.name == name }) {
                "$name 已存在，新建操作不会覆盖文件"
            }
            repository.create(name)
            // Refreshed so the new file shows up in link.value.files.
            repository.refresh()
            notice("已新建 $name")
        }
    }

    fun open(name: String) {
        val current = screen.value.editor
        // Opening the same script from the same device just shows the editor again. Unsaved edits
        // are kept and the file is not read again.
        if (current?.kind == EditorKind.Script &&
            current.name == name &&
            current.deviceId == link.value.device?.id
        ) {
            resumeEditor()
            return
        }
        if (!canReplaceEditor()) return
        task("正在读取 $name") {
            // Captured before the read, so the document is tagged with the device it came from
            // even if the link changes during the transfer.
            val deviceId = link.value.device?.id
            val content = repository.read(name, OpenProgressRelay(this@SyncViewModel))
            mutableScreen.update {
                it.copy(
                    editor = EditorDocument(
                        name = name,
                        content = content,
                        savedContent = content,
                        deviceId = deviceId,
                        remoteExists = true
                    ),
                    editorOpen = true
                )
            }
            persistDraft()
        }
    }

    /**
     * An absent or clean editor may be replaced. A dirty one blocks and shows a notice; nothing
     * else in the state changes.
     */
    private fun canReplaceEditor(): Boolean {
        val current = screen.value.editor
        if (current?.dirty == true) {
            notice("已有未保存的草稿，请先继续编辑、保存或放弃该草稿", error = true)
            return false
        }
        return true
    }

    /**
     * reload reads the open data document from the device again. It skips both the resume shortcut
     * and the dirty check, so any unsaved edits are replaced.
     */
    fun openStorage(name: String, reload: Boolean = false) {
        if (!link.value.scriptStorageSupported) {
            notice("当前手环不支持编辑脚本数据，请升级 JSLab", error = true)
            return
        }
        val current = screen.value.editor
        if (!reload && current?.kind == EditorKind.ScriptData &&
            current.name == name && current.deviceId == link.value.device?.id
        ) {
            resumeEditor()
            return
        }
        if (!reload && !canReplaceEditor()) return
        task("正在读取脚本数据") {
            val deviceId = link.value.device?.id
            // && binds tighter than ||, so this fails when no device is linked, and it also fails
            // when a reload targets a device other than the one the document came from.
            if (deviceId == null || reload && current?.deviceId != deviceId) {
                throw IllegalArgumentException("设备连接已变化，请重新操作")
            }
            val storage = repository.readStorage(name, OpenStorageProgressRelay(this@SyncViewModel))
            // Checked again because the link can change while the read suspends.
            if (link.value.device?.id != deviceId || link.value.phase != ConnectionPhase.Ready) {
                throw IllegalArgumentException("设备连接已变化，请重新操作")
            }
            // Shown with 2-space indentation; savedContent equals it so a fresh load is not dirty,
            // and storageBase keeps the bytes as read.
            val presentation = validateStorageDocument(storage).toString(2)
            mutableScreen.update {
                it.copy(
                    editor = EditorDocument(
                        name = name,
                        content = presentation,
                        savedContent = presentation,
                        deviceId = deviceId,
                        remoteExists = true,
                        kind = EditorKind.ScriptData,
                        storageBase = storage
                    ),
                    editorOpen = true
                )
            }
            persistDraft()
        }
    }

    /**
     * Still schedules a draft write even when no editor is open and the state does not change.
     */
    fun edit(content: String) {
        mutableScreen.update { state ->
            state.copy(editor = state.editor?.copy(content = content))
        }
        persistDraft()
    }

    /**
     * Because the editor becomes null, the immediate write gets a null snapshot.
     */
    fun closeEditor() {
        resumeAfterConnect = false
        mutableScreen.update { it.copy(editor = null, editorOpen = false, overwrite = null) }
        persistDraft(immediate = true)
    }

    /**
     * Hides the editor but keeps the document. With retryHandshake false it returns while any task
     * runs. With true it cancels that task and the link, and adds one to homePageRequest.
     */
    fun parkEditor(retryHandshake: Boolean = false) {
        if (screen.value.editor == null) return
        if (screen.value.busy != null) {
            if (!retryHandshake) return
            cancelOperation()
            repository.disconnect()
        }
        resumeAfterConnect = retryHandshake
        if (retryHandshake) {
            autoConnect = true
            preferredDeviceId = screen.value.editor?.deviceId ?: preferredDeviceId
        }
        mutableScreen.update {
            it.copy(
                editorOpen = false,
                homePageRequest = it.homePageRequest + if (retryHandshake) 1 else 0,
                overwrite = null
            )
        }
        persistDraft(immediate = true)
        if (!retryHandshake) return
        // A draft tied to another device forces a disconnect, so the scan can reach that device,
        // which is now preferred.
        if (screen.value.editor?.deviceId != null &&
            screen.value.editor?.deviceId != link.value.device?.id
        ) {
            repository.disconnect()
        }
        // startDiscovery also returns early when the link is connecting.
        if (link.value.phase != ConnectionPhase.Ready) startDiscovery()
    }

    fun resumeEditor() {
        // Refused while any task is busy.
        if (screen.value.editor != null && screen.value.busy == null) {
            mutableScreen.update { it.copy(editorOpen = true) }
            persistDraft(immediate = true)
        }
    }

    fun save() {
        val editor = screen.value.editor ?: return
        // Checks run in this order: an editor exists, the link is ready, the draft belongs to this
        // device or to none, then the path for the document's kind is chosen.
        if (link.value.phase != ConnectionPhase.Ready) {
            notice("请先保留草稿并返回首页完成握手", error = true)
            return
        }
        if (editor.deviceId != null && editor.deviceId != link.value.device?.id) {
            notice("此草稿属于另一台设备，请在小米运动健康中切换回原设备，或先导出到手机", error = true)
            return
        }
        if (editor.kind == EditorKind.ScriptData) {
            if (!link.value.scriptStorageSupported) {
                notice("当前手环不支持编辑脚本数据，请升级 JSLab", error = true)
                return
            }
            task("正在保存脚本数据") { save(editor) }
            return
        }
        // The upload is bound to the current device and to the editor id. upload then rechecks the
        // device, and marks the document saved only if it still has that id.
        val pending = PendingUpload(
            name = editor.name,
            content = editor.content,
            deviceId = link.value.device!!.id,
            editorId = editor.id
        )
        // A draft never written to the device whose name matches a listed file asks for
        // confirmation through overwrite. Otherwise it uploads, overwriting only when the file is
        // known to exist remotely. Example: a new draft a.js while a.js is listed sets overwrite;
        // a.js opened from the device uploads with overwrite = true.
        if (!editor.remoteExists && link.value.files.any { it.name == editor.name }) {
            mutableScreen.update { it.copy(overwrite = pending) }
        } else {
            task("正在保存 ${editor.name}") { upload(pending, overwrite = editor.remoteExists) }
        }
    }

    fun dismissOverwrite() = mutableScreen.update { it.copy(overwrite = null) }

    fun confirmOverwrite() {
        val pending = screen.value.overwrite ?: return
        // The prompt is cleared before the task starts, so it is also lost when a busy task
        // refuses to start.
        dismissOverwrite()
        task("正在上传 ${pending.name}") { upload(pending, overwrite = true) }
    }

    private suspend fun upload(pending: PendingUpload, overwrite: Boolean) {
        // Rechecked here, because the link may have changed since the prompt or since save queued
        // the task.
        if (link.value.device?.id != pending.deviceId || link.value.phase != ConnectionPhase.Ready) {
            throw IllegalArgumentException("设备连接已变化，请重新操作")
        }
        repository.write(pending.name, pending.content, overwrite, SyncViewModelUploadProgress(this))
        mutableScreen.update { state ->
            state.copy(
                editor = state.editor?.let {
                    // If the editor was swapped during the write, the new document is left as it
                    // is.
                    if (it.id == pending.editorId) {
                        it.copy(
                            savedContent = pending.content,
                            deviceId = pending.deviceId,
                            remoteExists = true
                        )
                    } else {
                        it
                    }
                }
            )
        }
        persistDraft()
        notice(
            if (pending.editorId != null) "已保存到穿戴设备" else "已上传 ${pending.name}"
        )
        // Refreshed so the file list reflects the write.
        repository.refresh()
    }

    fun canRename(name: String): Boolean {
        val editor = screen.value.editor
        // This blocks only while the editor is open. A parked draft from another device does not
        // stop the rename.
        if (screen.value.editorOpen && editor?.name == name && editor.deviceId != null &&
            editor.deviceId != link.value.device?.id
        ) {
            notice("请在小米运动健康中切换回此草稿所属的设备", error = true)
            return false
        }
        // A dirty draft of this device with the same name must be saved first.
        if (editor?.name == name && editor.deviceId == link.value.device?.id && editor.dirty) {
            notice("请先保存当前更改，再重命名文件", error = true)
            return false
        }
        return true
    }

    /**
     * expectedDeviceId defaults to the device linked at call time, and it is passed to the rename
     * helper inside the task.
     */
    fun rename(name: String, newName: String, expectedDeviceId: String? = link.value.device?.id) =
        task("正在重命名") {
            rename(expectedDeviceId, name, newName)
        }

    fun delete(name: String, expectedDeviceId: String? = link.value.device?.id) =
        task("正在删除 $name") {
            deleteDocument(expectedDeviceId, this, name)
        }

    fun import(uri: Uri) = task("正在导入脚本") {
        if (!canReplaceEditor()) throw IllegalStateException("请先处理已保留的草稿")
        // A device is recorded only when the link is Ready. Without one, the import becomes a
        // local draft.
        val expectedDevice = link.value.device?.id?.takeIf {
            link.value.phase == ConnectionPhase.Ready
        }
        val imported = withContext(Dispatchers.IO) {
            readImportedScript(this@SyncViewModel, uri, expectedDevice)
        }
        acceptImport(imported)
    }

    internal suspend fun acceptImport(imported: ImportedScript) {
        // Checked again because nameImport reaches this point later, after the user has typed a
        // name.
        if (!canReplaceEditor()) throw IllegalStateException("请先处理已保留的草稿")
        val name = imported.name
        // A missing or invalid name stores the import in importName so the user is asked for one.
        // No upload or draft happens yet.
        if (name == null || !validScriptName(name)) {
            mutableScreen.update { it.copy(importName = imported) }
            return
        }
        val expectedDevice = imported.deviceId
        if (expectedDevice != null) {
            // If the link changed or was lost since the import was read, this throws instead of
            // writing to another device.
            if (link.value.device?.id != imported.deviceId) {
                throw IllegalStateException("设备连接已变化，请重新导入")
            }
            val pending = PendingUpload(
                name = name,
                content = imported.content,
                deviceId = expectedDevice
            )
            // An existing name asks for confirmation instead of overwriting.
            if (link.value.files.any { it.name == name }) {
                mutableScreen.update { it.copy(overwrite = pending) }
            } else {
                upload(pending, overwrite = false)
            }
            return
        }
        mutableScreen.update {
            it.copy(
                editor = EditorDocument(name = name, content = imported.content),
                editorOpen = true
            )
        }
        persistDraft()
        notice("已导入草稿，握手成功后可保存到设备")
    }

    fun dismissImportName() = mutableScreen.update { it.copy(importName = null) }

    fun nameImport(name: String) {
        val imported = screen.value.importName ?: return
        // An invalid name returns silently and leaves the prompt open.
        if (!validScriptName(name)) return
        dismissImportName()
        task("正在导入 $name") { acceptImport(imported.copy(name = name)) }
    }

    fun export(name: String) = task("正在准备导出") {
        // The content is held in export until finishExport receives a destination.
        val content = repository.read(name, ExportProgressRelay(this))
        mutableScreen.update { it.copy(export = ExportDocument(name = name, content = content)) }
    }

    fun exportEditor() = task("正在准备导出") {
        // return@task ends the task without an export when no editor is open.
        val editor = screen.value.editor ?: return@task
        mutableScreen.update {
            it.copy(
                export = if (editor.kind == EditorKind.ScriptData) {
                    ExportDocument(
                        name = "${editor.name}.data.json",
                        content = editor.content,
                        mimeType = "application/json"
                    )
                } else {
                    ExportDocument(name = editor.name, content = editor.content)
                }
            )
        }
    }

    fun finishExport(uri: Uri?) {
        val pending = screen.value.export ?: return
        // Cleared before the task starts, so a null uri or a refused task drops the export.
        mutableScreen.update { it.copy(export = null) }
        if (uri == null) return
        task("正在导出到手机") {
            withContext(Dispatchers.IO) { writeExport(this@SyncViewModel, uri, pending) }
            notice("已导出 ${pending.name}")
        }
    }

    fun setTheme(value: ThemeMode) {
        // Launched in viewModelScope because the preferences write suspends.
        viewModelScope.launch { preferences.theme(value) }
    }

    fun setProxy(enabled: Boolean) {
        viewModelScope.launch { preferences.proxy(enabled) }
    }

    fun fontsComingSoon() = notice("字体更换即将上线")

    fun flushDraft() {
        // Writes the current draft at once, but only after the restore has finished.
        if (!draftLoaded) return
        persistDraft(immediate = true)
    }

    internal fun persistDraft(immediate: Boolean = false) {
        draftJob?.cancel()
        // The snapshot is taken at call time, not when the write runs. An absent or clean editor
        // gives null.
        val snapshot = screen.value.editor?.takeIf { it.dirty }
            ?.let { SavedEditorDraft(it, screen.value.editorOpen) }
        // Typing is debounced by 350 ms; immediate writes skip the delay.
        draftJob = viewModelScope.launch { persistDraft(this@SyncViewModel, immediate, snapshot) }
    }

    override fun onCleared() {
        // The session is closed before the base cleanup runs.
        repository.close()
        super.onCleared()
    }
}
