package icu.ccicc.jslab.sync

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.data.EditorDraftStore
import icu.ccicc.jslab.sync.data.FileEditorDraftStore
import icu.ccicc.jslab.sync.data.SavedEditorDraft
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.StandInWatch

@RunWith(AndroidJUnit4::class)
class DeviceJobsTest {
    /**
     * Every test reaches the model, the link and screen state and the Compose tree through this
     * rule, and waits on it with ready, idle, until or advance.
     */
    @get:Rule val app = StandInApp()
    /**
     * This refers to one shared StandInWatch rather than a new watch per test; the test without
     * the rule calls StandInWatch.reset itself.
     */
    private val watch = StandInWatch
    /**
     * A getter, so each read maps the current link.files instead of a list captured once.
     */
    private val names get() = app.link.files.map { it.name }

    /**
     * Gives null when no notice is shown.
     */
    private fun notice() = app.screen.notice?.text

    @Test fun handshakeAtStartRetryAfterFailureAndLostLink() {
        // "中" is three bytes in UTF-8, so the listed size of 3 shows that sizes count bytes, not
        // characters.
        watch.scripts["a.js"] = "中"
        app.ready()
        assertEquals(StandInWatch.NODE_ID, app.link.device?.id)
        assertEquals(listOf("a.js" to 3L), app.link.files.map { it.name to it.size })
        assertTrue(app.link.scriptStorageSupported)
        app.compose.onNodeWithText("已连接 ${StandInWatch.NODE_NAME}").assertExists()

        // With answering off, discover fails; the test waits for an error notice and then expects
        // Disconnected before turning answering back on.
        watch.answering = false
        app.model.discover()
        app.until { app.screen.notice?.error == true }
        assertEquals(ConnectionPhase.Disconnected, app.link.phase)
        watch.answering = true
        // storageSupported is cleared before the next discover, so the new handshake must report
        // that script storage is unavailable.
        watch.storageSupported = false
        app.model.discover()
        app.ready()
        assertFalse(app.link.scriptStorageSupported)

        // Dropping the link must raise the lost-connection notice and leave the phase
        // Disconnected, and comeBack must let a later handshake reach Ready again.
        watch.drop()
        app.until { notice() == "穿戴设备已断开连接" }
        assertEquals(ConnectionPhase.Disconnected, app.link.phase)
        watch.comeBack()
        app.ready()
    }

    @Test fun disconnect() {
        app.ready()
        app.compose.onNodeWithText("断开连接").performScrollTo().performClick()
        app.advance(10_000)
        assertEquals(ConnectionPhase.Disconnected, app.link.phase)
        assertEquals("已断开同步连接", notice())
    }

    @Test fun listRefreshByHandAndOnFilesChanged() {
        watch.scripts["a.js"] = ""
        app.ready()
        assertEquals(listOf("a.js"), names)
        watch.scripts["b.js"] = ""
        // The manual refresh is awaited with idle, while the list change pushed by filesChanged is
        // awaited with until on the list size.
        app.model.refresh()
        app.idle()
        assertEquals(listOf("a.js", "b.js"), names)
        watch.scripts["c.js"] = ""
        watch.filesChanged()
        app.until { names.size == 3 }
    }

    @Test fun createInvalidNameAndExistingName() {
        watch.scripts["a.js"] = "x"
        app.ready()
        app.model.create("new.js")
        app.idle()
        assertEquals("", watch.scripts["new.js"])
        assertEquals(listOf("a.js", "new.js"), names)
        // No idle precedes the notice check, so a name containing a path is rejected without any
        // round trip to the watch.
        app.model.create("a/b.js")
        assertEquals("请输入不含路径的 .js 文件名（最多 128 字符）", notice())
        // Creating an existing name is refused with a notice, and the content of a.js stays "x".
        app.model.create("a.js")
        app.idle()
        assertEquals("a.js 已存在，新建操作不会覆盖文件", notice())
        assertEquals("x", watch.scripts["a.js"])
    }

    @Test fun openAcrossChunkBorderSaveAndOverwriteDraft() {
        // 4,095 one-byte characters put "中" at bytes 4,095 to 4,097, "文" after it and the emoji,
        // four bytes in UTF-8 and a surrogate pair in UTF-16, after that; the exact round trip
        // shows no character is split or lost between reads.
        val text = "a".repeat(4_095) + "中文😀" + "b".repeat(5_000)
        watch.scripts["big.js"] = text
        app.ready()
        app.model.open("big.js")
        app.idle()
        assertEquals(text, app.screen.editor?.content)
        app.model.edit("$text\n// 改")
        app.model.save()
        app.idle()
        assertEquals("$text\n// 改", watch.scripts["big.js"])
        assertFalse(app.screen.editor!!.dirty)

        // A draft with the same name is made while disconnected; after reconnecting, save must ask
        // before replacing the device copy, which keeps the earlier text until confirmOverwrite.
        app.model.closeEditor()
        app.model.disconnect()
        app.model.create("big.js")
        app.model.edit("local")
        app.model.discover()
        app.ready()
        app.model.save()
        app.compose.onNodeWithText("设备上已有 big.js，确认后将被替换。").assertExists()
        assertEquals("$text\n// 改", watch.scripts["big.js"])
        app.model.confirmOverwrite()
        app.idle()
        assertEquals("local", watch.scripts["big.js"])
    }

    @Test fun scriptDataSavesTwiceAndRefusesChangedBase() {
        watch.scripts["a.js"] = ""
        app.ready()
        app.model.openStorage("a.js")
        app.idle()
        // Saving twice in a row shows that a second save still succeeds after the first, with
        // data.n on the watch following each edit.
        for (n in 1..2) {
            app.model.edit("""{"data":{"n":$n},"config":{}}""")
            app.model.save()
            app.idle()
            assertEquals("脚本数据已保存到穿戴设备", notice())
            assertEquals(n, org.json.JSONObject(watch.document("a.js")).getJSONObject("data").getInt("n"))
        }
        // Writing the document on the watch directly makes it differ from the copy the editor was
        // opened with, so the next save is refused with a notice.
        watch.documents["a.js"] = """{"data":{"n":9},"config":{}}"""
        app.model.edit("""{"data":{"n":3},"config":{}}""")
        app.model.save()
        app.idle()
        assertEquals("脚本数据已在手环上变化，请重新读取后再保存", notice())
    }

    @Test fun renameRefusedThenDoneAndDeleteClosesOpenCopy() {
        watch.scripts["a.js"] = "1"
        watch.scripts["b.js"] = "2"
        app.ready()
        // Renaming onto an existing name is refused with a notice and overwrites nothing.
        app.model.rename("a.js", "b.js")
        app.idle()
        assertEquals("b.js 已存在，重命名操作不会覆盖文件", notice())
        app.model.open("a.js")
        app.idle()
        app.model.edit("changed")
        // While the open copy of a.js has unsaved edits, renaming it is refused and the watch
        // keeps exactly a.js and b.js.
        app.model.rename("a.js", "c.js")
        app.idle()
        assertEquals("请先保存当前更改，再重命名文件", notice())
        assertEquals(setOf("a.js", "b.js"), watch.scripts.keys)

        app.model.closeEditor()
        app.model.rename("a.js", "c.js")
        app.idle()
        assertEquals(listOf("b.js", "c.js"), names)
        app.model.open("c.js")
        app.idle()
        // Deleting the file that is open in the editor must also close the editor.
        app.model.delete("c.js")
        app.idle()
        assertNull(app.screen.editor)
        assertEquals(listOf("b.js"), names)
        assertEquals("已删除 c.js", notice())
    }

    @Test fun launchWearApp() {
        app.ready()
        // The count is compared with the value taken here, so launches already recorded do not
        // affect the check.
        val before = watch.launches.size
        app.compose.onNodeWithText("打开手环应用").performScrollTo().performClick()
        app.idle()
        assertEquals(before + 1, watch.launches.size)
        assertTrue(notice()!!.startsWith("已请求打开"))
    }

    @Test fun cloudForwardingAndSwitchedOff() {
        // One queued JSON response; cloudProxy returns a request id, and its reply is polled until
        // the model has answered it.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"t":1}""").setHeader("Content-Type", "application/json"))
            app.ready()
            val id = watch.cloudProxy(server.url("/api/cloud/ping").toString(), "POST", mapOf("Content-Type" to "application/json"), "{}")
            app.until { watch.reply(id) != null }
            val result = watch.reply(id)!!.getJSONObject("result")
            assertEquals(200, result.getInt("status"))
            assertEquals("""{"t":1}""", result.getString("body"))
            val request = server.takeRequest()
            assertEquals("POST" to "{}", request.method to request.body.readUtf8())

            // With forwarding switched off, the request is answered with ok false and an error,
            // and requestCount staying at 1 shows nothing reached the server.
            app.model.setProxy(false)
            app.until { !app.model.settings.value.cloudProxy }
            val off = watch.cloudProxy(server.url("/").toString())
            app.until { watch.reply(off) != null }
            assertFalse(watch.reply(off)!!.getBoolean("ok"))
            assertEquals("手机端已关闭云端转发", watch.reply(off)!!.getString("error"))
            assertEquals(1, server.requestCount)
            // Forwarding is turned back on and the test waits until the settings flow shows it on
            // before ending.
            app.model.setProxy(true)
            app.until { app.model.settings.value.cloudProxy }
        }
    }
}

/** A service-connected event at start must not cancel the draft restore. */
@RunWith(AndroidJUnit4::class)
class DraftRestoreAtStartTest {
    /**
     * The rule's block writes a draft with editorOpen false to editor-draft.json in the app's
     * files directory, where this test expects the model to find it at start.
     */
    @get:Rule val app = StandInApp {
        val files = ApplicationProvider.getApplicationContext<android.app.Application>().filesDir
        val draft = SavedEditorDraft(EditorDocument(name = "d.js", content = "草稿"), editorOpen = false)
        runBlocking { FileEditorDraftStore(File(files, "editor-draft.json")).write(draft) }
    }

    /**
     * The restored draft content must still be in the editor after the handshake completes.
     */
    @Test fun draftRestoredThenHandshake() {
        app.ready()
        assertNotNull(app.screen.editor)
        assertEquals("草稿", app.screen.editor?.content)
    }
}

/** A draft that can't be read still ends the restore, so the handshake at start goes on. */
@RunWith(AndroidJUnit4::class)
class DraftReadFailureTest {
    /**
     * This class uses no rule, so it resets the shared watch itself.
     */
    @Test fun handshakeAfterFailedDraftRead() {
        StandInWatch.reset()
        // read always throws IOException and write does nothing, so the restore fails on its first
        // step.
        val failing = object : EditorDraftStore {
            override suspend fun read(): SavedEditorDraft? = throw IOException("草稿读取失败")
            override suspend fun write(draft: SavedEditorDraft?) = Unit
        }
        val model = SyncViewModel(ApplicationProvider.getApplicationContext(), draftStore = failing)
        // Polls up to 300 times, each idling the main looper by 100 ms and sleeping 5 ms of real
        // time, and returns as soon as the phase is Ready; otherwise it fails with the screen
        // state.
        repeat(300) {
            if (model.link.value.phase == ConnectionPhase.Ready) return
            shadowOf(Looper.getMainLooper()).idleFor(100, MILLISECONDS)
            Thread.sleep(5)
        }
        throw AssertionError("未完成握手：${model.screen.value}")
    }
}
