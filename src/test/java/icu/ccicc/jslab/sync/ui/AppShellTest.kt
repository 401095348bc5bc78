/*
 * UI tests of the app shell: home status and list, row menus, create, import and export dialogs,
 * leaving the editor, settings and the busy bar. They drive Compose semantics against StandInWatch
 * and check its scripts map as the watch's real state. The main looper is paused, so each action
 * is followed by idle, advance or until before anything on app.screen or the watch is asserted.
 * The helpers find nodes by text, scroll the page's lazy list to a row, or answer the picker that
 * the shadow activity recorded.
 */
package icu.ccicc.jslab.sync.ui

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.ccicc.jslab.sync.EditorKind
import icu.ccicc.jslab.sync.StandInApp
import icu.ccicc.jslab.sync.data.ThemeMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.StandInWatch

@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * Every test starts with a.js holding "1" (1 byte); scripts added before ready() are in the
     * first list, later ones only after a refresh.
     */
    @get:Rule val app = StandInApp { StandInWatch.scripts["a.js"] = "1" }
    private val watch = StandInWatch
    private val ui get() = app.compose

    private fun text(t: String) = ui.onNodeWithText(t)
    private fun click(t: String) = text(t).performClick()
    /** Scrolls the page's list to [t], then clicks it. */
    private fun item(t: String, matcher: SemanticsMatcher = hasText(t)) =
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(matcher).let { ui.onNode(matcher).performClick() }
    /**
     * Restricting to nodes under a dialog picks the dialog's button when its label repeats a
     * screen button, as 新建, 导入 and 重命名 do.
     */
    private fun inDialog(t: String) = ui.onNode(hasText(t) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Expects exactly one text field in the open dialog; clearing first makes the typed name
     * replace any prefilled one.
     */
    private fun name(t: String) = ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).run {
        performTextClearance(); performTextInput(t)
    }
    private fun menu(file: String, entry: String) {
        item(file, hasContentDescription("$file 更多操作")); click(entry)
    }
    private fun notice() = app.screen.notice?.text

    /** Answers the picker the app started last: [uri] as chosen, null as cancelled. */
    private fun pick(uri: Uri?): Intent {
        // Taking the next started activity consumes it, so each call answers a different request;
        // receiveResult hands the result to the activity's result callback.
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(started.intent, if (uri == null) RESULT_CANCELED else RESULT_OK, uri?.let { Intent().setData(it) })
        return started.intent
    }

    private fun importFile(content: String) {
        // Equal content gives the same uri, so importing "new" twice reuses it, and it is
        // registered again with a fresh stream each time because a stream reads only once.
        val uri = Uri.parse("content://picked/${content.hashCode()}")
        shadowOf(ui.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
        click("导入")
        pick(uri)
        app.idle()
    }

    /** A new activity with a fresh view model, which reads the draft and settings back. */
    private fun restart() {
        // Clearing the store before recreating forces a new SyncViewModel, so editor and settings
        // state must come back from disk rather than from a retained instance.
        ui.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        ui.activityRule.scenario.recreate()
        app.ready()
    }

    // Home

    @Test fun homeStatusSetupSearchRefreshAndRetry() {
        // "中" is 3 UTF-8 bytes, which is why the list row for b.js shows "3 B".
        watch.scripts["b.js"] = "中"
        app.ready()
        text("已连接 ${StandInWatch.NODE_NAME}").assertExists()
        text("使用步骤").assertDoesNotExist()
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("3 B"))
        // c.js is added after the handshake, so only the refresh button brings the count to 3.
        watch.scripts["c.js"] = ""
        ui.onNodeWithContentDescription("刷新脚本").performClick()
        app.until { app.link.files.size == 3 }
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasSetTextAction())
        // The filter "B" matches b.js but not a.js or c.js, so matching ignores case.
        ui.onNode(hasSetTextAction()).performTextInput("B")
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("b.js"))
        text("a.js").assertDoesNotExist()
        text("c.js").assertDoesNotExist()

        // Disconnected, the home shows the setup steps; 重试握手 runs discovery and the handshake
        // again.
        app.model.disconnect()
        app.advance(100)
        text("未连接设备").assertExists()
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("使用步骤"))
        item("重试握手")
        app.ready()
        text("已连接 ${StandInWatch.NODE_NAME}").assertExists()
    }

    @Test fun rowActionsOpenDataRenameDelete() {
        app.ready()
        item("a.js")
        app.idle()
        // Clicking a row reads the script from the watch into the editor.
        assertEquals("1", app.screen.editor?.content)
        ui.onNodeWithContentDescription("返回").performClick()
        assertNull(app.screen.editor)

        menu("a.js", "编辑脚本数据")
        app.idle()
        assertEquals(EditorKind.ScriptData, app.screen.editor?.kind)
        ui.activity.onBackPressedDispatcher.onBackPressed()
        app.advance(100)

        menu("a.js", "重命名")
        name("b.js")
        inDialog("重命名")
        app.idle()
        // Rename goes through the watch, so its key set is the check, not the screen.
        assertEquals(setOf("b.js"), watch.scripts.keys)

        menu("b.js", "删除")
        inDialog("删除 b.js")
        app.idle()
        assertEquals(emptySet<String>(), watch.scripts.keys)
        assertEquals("已删除 b.js", notice())
    }

    @Test fun createOnWatchAndAsLocalDraft() {
        app.ready()
        click("新建")
        name("n.js")
        inDialog("新建")
        app.idle()
        // Connected, 新建 creates an empty script on the watch.
        assertEquals("", watch.scripts["n.js"])

        app.model.disconnect()
        app.advance(100)
        click("新建")
        name("local.js")
        inDialog("新建")
        app.advance(100)
        // Disconnected, 新建 opens a local draft with no device id, offered for adoption by a
        // banner.
        assertEquals("local.js", app.screen.editor?.name)
        assertNull(app.screen.editor?.deviceId)
        assertFalse("local.js" in watch.scripts)
        text("采用草稿到当前设备").assertExists()
        app.model.closeEditor()
    }

    // Import asks for a name (the picked file has none); an existing name asks to overwrite.
    @Test fun importNameAndOverwriteDialog() {
        app.ready()
        importFile("skip")
        inDialog("取消")
        assertNull(app.screen.importName)

        importFile("new")
        name("a.js")
        inDialog("导入")
        app.idle()
        // a.js already exists, so confirming the name asks to overwrite; cancelling leaves the
        // watch's "1".
        text("覆盖同名脚本？").assertExists()
        inDialog("取消")
        assertNull(app.screen.overwrite)
        assertEquals("1", watch.scripts["a.js"])

        importFile("new")
        name("a.js")
        inDialog("导入")
        app.idle()
        inDialog("确认覆盖")
        app.idle()
        assertEquals("new", watch.scripts["a.js"])
        assertEquals("已上传 a.js", notice())
    }

    @Test fun exportScriptAndDataThroughPickers() {
        app.ready()
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://out/a.js")
        shadowOf(ui.activity.contentResolver).registerOutputStream(target, out)
        menu("a.js", "导出到手机")
        app.idle()
        val request = pick(target)
        // The export picker is a create-document request with the script MIME type and the script
        // name as the suggested title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "application/javascript", request.action to request.type)
        assertEquals("a.js", request.getStringExtra(Intent.EXTRA_TITLE))
        app.idle()
        assertEquals("1", out.toString("UTF-8"))
        assertEquals("已导出 a.js", notice())

        app.model.dismissNotice()
        app.model.openStorage("a.js")
        app.idle()
        app.model.exportEditor()
        app.idle()
        // Script data exports as "<script>.data.json"; cancelling that picker (null) must clear
        // the export state without a notice.
        val data = pick(null)
        assertEquals("application/json" to "a.js.data.json", data.type to data.getStringExtra(Intent.EXTRA_TITLE))
        app.advance(100)
        assertNull(app.screen.export)
        assertNull(notice())
    }

    @Test fun leavingTheEditorParkCloseContinueAndDraftAfterRestart() {
        app.ready()
        item("a.js")
        app.idle()
        app.model.edit("changed")
        val back = { ui.onNodeWithContentDescription("返回").performClick() }
        back()
        // With unsaved changes, back asks: 继续编辑 stays, 保留并返回 parks the draft behind a 继续编辑 entry
        // on the home page, 放弃修改 drops it.
        click("继续编辑")
        assertEquals(true, app.screen.editorOpen)
        back()
        click("保留并返回")
        item("继续编辑")
        assertEquals(true, app.screen.editorOpen)
        back()
        click("保留并返回")
        // Lets pending work finish before the restart, which must read the parked draft back from
        // disk.
        app.advance(500)

        restart()
        assertEquals("changed", app.screen.editor?.content)
        text("未保存的草稿：a.js").assertExists()
        item("继续编辑")
        back()
        click("放弃修改")
        assertNull(app.screen.editor)
        text("未保存的草稿：a.js").assertDoesNotExist()
    }

    @Test fun settingsThemeForwardingFontsAndLink() {
        app.ready()
        click("设置")
        text("JSLab 脚本同步器").assertExists()
        item("深色")
        app.until { app.model.settings.value.theme == ThemeMode.Dark }
        ui.waitForIdle()
        val window = ui.activity.window
        // The dark theme must also switch the status bar to light icons.
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        item("云端转发")
        app.until { !app.model.settings.value.cloudProxy }
        item("字体")
        text("字体更换即将上线").assertExists()
        // Robolectric then throws ActivityNotFoundException when no activity resolves an intent,
        // so opening the website fails and the app shows its error dialog.
        shadowOf(ui.activity.application).checkActivities(true)
        item("官方网站")
        text("无法打开链接").assertExists()
        inDialog("知道了")
        text("无法打开链接").assertDoesNotExist()

        restart()
        app.until { app.model.settings.value.theme == ThemeMode.Dark }
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(isToggleable())
        // After the restart the only toggle, cloud forwarding, is still off, read back from the
        // store.
        ui.onNode(isToggleable()).assertIsOff()
        // The settings store outlives the test in this process: put it back.
        app.model.setTheme(ThemeMode.System)
        app.model.setProxy(true)
        app.until { app.model.settings.value.run { theme == ThemeMode.System && cloudProxy } }
    }

    @Test fun busyLabelProgressAndNotices() {
        // 10 240 bytes read in 4 096-byte chunks, so the first chunk is 4 096 / 10 240 = 40%.
        watch.scripts["big.js"] = "a".repeat(10_240)
        app.ready()
        // Clicked without waiting for idle (app.screen would idle too), stepped to the first chunk.
        val screen = app.model.screen
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("big.js"))
        ui.onNodeWithText("big.js").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs main-looper tasks one by one until progress first appears, capped at 1 000, so the
        // screen stops just after the first chunk.
        repeat(1_000) { if (screen.value.progress == null) looper.runOneTask() }
        // From here the watch drops requests, so the read stays at 40% until it times out.
        watch.answering = false
        text("正在读取 big.js 40%").assertExists()
        app.idle()
        text("操作超时，请检查小米运动健康及手环连接后重试").assertExists()
        ui.onNodeWithContentDescription("关闭提示").performClick()
        assertNull(notice())
    }
}
