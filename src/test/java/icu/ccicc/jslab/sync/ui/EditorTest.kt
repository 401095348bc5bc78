package icu.ccicc.jslab.sync.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import icu.ccicc.jslab.sync.StandInApp
import io.github.rosemoe.sora.langs.textmate.TextMateLanguage
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.component.EditorAutoCompletion
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInWatch

@RunWith(AndroidJUnit4::class)
class EditorTest {
    @get:Rule val app = StandInApp {
        // "foo" appears 3 times ignoring case and 2 times matching case; the final newline makes
        // the third, empty line.
        StandInWatch.scripts["a.js"] = "foo Foo\nfoo\n"
    }
    private val watch = StandInWatch
    private val ui get() = app.compose

    private fun text(t: String) = ui.onNodeWithText(t)
    private fun click(t: String) = text(t).performClick()
    private fun desc(d: String) = ui.onNodeWithContentDescription(d).performClick()
    private fun menu(item: String) { desc("更多"); click(item) }
    private fun content() = app.screen.editor?.content
    private fun notice() = app.screen.notice?.text
    /**
     * Text fields in screen order; in the search panel 0 is the query and 1 the replacement.
     */
    private fun field(i: Int = 0) = ui.onAllNodes(hasSetTextAction())[i]

    /** Clickable nodes with neither text nor description: the search panel's close, previous, next. */
    private fun bare(i: Int) = ui.onAllNodes(hasClickAction() and SemanticsMatcher("bare") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    })[i].performClick()

    private fun editor(): CodeEditor {
        // Depth-first search of the view tree for the first CodeEditor; the !! fails the test if
        // none is shown.
        fun find(v: View): CodeEditor? = v as? CodeEditor
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ui.activity.window.decorView)!!
    }

    /** Types [t] at the caret, or over the whole text with [all], as the keyboard would. */
    private fun type(t: String, all: Boolean = false) {
        // selectAll then commitText replaces the selection as IME input would; the advance lets
        // the change reach the view model.
        ui.runOnUiThread { editor().run { if (all) selectAll(); commitText(t) } }
        app.advance(500)
    }

    /** Opens a.js and waits for sora, which lays out and colours the text on its own threads. */
    private fun open() {
        app.ready()
        click("a.js")
        app.idle()
        // styles is set once sora's highlighter has produced spans for the text.
        app.until { editor().styles != null }
    }

    // 1. Editing

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measuring, which moving the caret right needs
    @Test fun typeUndoRedoIndentSymbolsCursorWrapAndStatus() {
        open()
        assertTrue(editor().editorLanguage is TextMateLanguage)
        text("3 行 · 12 B").assertExists()
        type("x")
        assertEquals("xfoo Foo\nfoo\n", content())
        text("未保存").assertExists()
        assertTrue(File(ui.activity.filesDir, "editor-draft.json").exists())
        text("行 1 · 列 2").assertExists()
        ui.onAllNodesWithContentDescription("撤销")[0].performClick()
        app.advance(100)
        assertEquals("foo Foo\nfoo\n", content())
        ui.onAllNodesWithContentDescription("重做")[0].performClick()
        app.advance(100)
        assertEquals("xfoo Foo\nfoo\n", content())
        desc("左移")
        app.advance(100)
        text("行 1 · 列 1").assertExists()
        desc("右移")
        app.advance(100)
        text("行 1 · 列 2").assertExists()
        desc("左移")
        desc("缩进")
        app.advance(100)
        // The caret is back at column 1, and indenting adds two spaces at the line start.
        assertEquals("  xfoo Foo\nfoo\n", content())
        desc("取消缩进")
        app.advance(100)
        assertEquals("xfoo Foo\nfoo\n", content())
        // The symbol row scrolls, so the ";" key is scrolled to first; removing every ";" from the
        // result checks that only semicolons were added.
        text(";").performScrollTo().performClick()
        app.advance(100)
        assertEquals("xfoo Foo\nfoo\n", content()!!.replace(";", ""))
        menu("自动换行")
        assertTrue(editor().isWordwrap)
    }

    // 2. Search

    @Test fun searchMatchCaseCountStepReplaceAndClose() {
        open()
        desc("搜索")
        field().performTextInput("foo")
        app.advance(500)
        text("0/3").assertExists()
        click("区分大小写")
        app.advance(500)
        text("0/2").assertExists()
        // Index 2 is next and goes from 0/2 to 1/2; index 1 is previous, so from 1/2 it wraps to
        // 2/2.
        bare(2)
        app.advance(100)
        text("1/2").assertExists()
        bare(1)
        app.advance(100)
        text("2/2").assertExists()
        ui.onAllNodesWithText("替换")[0].performClick()
        field(1).performTextInput("bar")
        ui.onAllNodesWithText("替换")[2].performClick()
        app.advance(500)
        assertEquals("foo Foo\nbar\n", content())
        // Only the other case-matching "foo" is left to replace, so "Foo" stays.
        click("全部替换")
        app.advance(500)
        assertEquals("bar Foo\nbar\n", content())
        bare(0)
        app.advance(100)
        assertFalse(editor().searcher.hasQuery())
        text("0/0").assertDoesNotExist()
    }

    // 3. Go to line

    @Test fun goToLineInRangeOnly() {
        open()
        // The status text opens go to line; empty input and 9, beyond the 3 lines, keep 跳转
        // disabled.
        click("行 1 · 列 1")
        field().performTextClearance()
        text("跳转").assertIsNotEnabled()
        field().performTextInput("9")
        text("跳转").assertIsNotEnabled()
        field().performTextClearance()
        field().performTextInput("2")
        click("跳转")
        app.advance(100)
        text("行 2 · 列 1").assertExists()
        menu("跳转到行")
        field().performTextClearance()
        field().performTextInput("3")
        click("跳转")
        app.advance(100)
        text("行 3 · 列 1").assertExists()
    }

    // 4. Save, export, reload, autocomplete, format, licences

    @Test fun saveOnlyWhileIdleAndConnected() {
        open()
        type("x")
        click("保存")
        app.idle()
        assertEquals("xfoo Foo\nfoo\n", watch.scripts["a.js"])
        text("已保存").assertExists()
        app.model.disconnect()
        app.advance(500)
        text("保存").assertIsNotEnabled()
        // Content equal to what was saved leaves no draft to adopt.
        text("采用草稿到当前设备").assertDoesNotExist() // saved, so no draft banner
    }

    @Test fun exportReloadAutocompleteFormatAndLicences() {
        open()
        menu("分享")
        app.idle()
        // Only the started create-document request is checked; no picker result is delivered.
        val request = shadowOf(ui.activity).nextStartedActivityForResult.intent
        assertEquals("a.js", request.getStringExtra(Intent.EXTRA_TITLE))

        type("const greeting = 1; gree", all = true)
        Thread.sleep(300) // sora drops a request that follows the last one too closely
        desc("自动补全")
        val completion = editor().getComponent(EditorAutoCompletion::class.java)
        app.until { completion.isShowing }
        // Index 0 is "greeting", the identifier declared earlier in the same text.
        ui.runOnUiThread { completion.select(0) }
        app.advance(500)
        assertEquals("const greeting = 1; greeting", content())
        menu("重新载入")
        app.advance(100)
        // After reloading, the view's text and the model's content must agree.
        assertEquals(content(), editor().text.toString())
        // Brackets in strings and comments don't count; a line inside a block comment stays.
        val input = "function g(b) {\nif (b) { // {\nreturn \"}\";\n}\n/* {\n      kept */\n}"
        type(input, all = true)
        menu("格式化")
        app.advance(500)
        assertEquals("function g(b) {\n  if (b) { // {\n    return \"}\";\n  }\n  /* {\n      kept */\n}", content())
        // Formatting is one undo step, so a single undo restores the input.
        ui.onAllNodesWithContentDescription("撤销")[0].performClick()
        app.advance(100)
        assertEquals(input, content())

        menu("开源许可")
        ui.onNode(hasText("sora-editor", substring = true) and hasAnyAncestor(isDialog())).assertExists()
        click("关闭")
        text("开源许可").assertDoesNotExist()
    }

    // 5. Script data

    @Test fun scriptDataOpenEditSaveTwiceInvalidAndReload() {
        watch.documents["a.js"] = """{"data":{"n":1},"config":{}}"""
        open()
        menu("编辑脚本数据")
        app.idle()
        // The data editor shows the document pretty-printed with a two-space indent.
        assertEquals(JSONObject(watch.document("a.js")).toString(2), content())
        text("数据 · 已保存").assertExists()
        ui.onNodeWithText("\u4ee5 JSON", substring = true).assertExists()
        type("""{"data":{"n":2},"config":{}}""", all = true)
        click("保存")
        app.idle()
        // The watch refuses a data save whose base differs from its current document, so the
        // second save only passes if the first one's result became the new base.
        assertEquals("""{"data":{"n":2},"config":{}}""", watch.document("a.js"))
        type("""{"data":{"n":3},"config":{}}""", all = true)
        click("保存")
        app.idle()
        assertEquals("""{"data":{"n":3},"config":{}}""", watch.document("a.js"))
        assertEquals("脚本数据已保存到穿戴设备", notice())

        // "{" is invalid JSON: an error notice, and the watch keeps the last saved document.
        type("{", all = true)
        click("保存")
        app.idle()
        assertTrue(app.screen.notice!!.error)
        assertEquals("""{"data":{"n":3},"config":{}}""", watch.document("a.js"))

        desc("更多")
        // Formatting is not offered for script data.
        text("格式化").assertDoesNotExist()
        click("重新读取数据")
        // Reloading discards the edits, so it asks for confirmation in a dialog.
        ui.onNode(hasText("重新读取") and hasAnyAncestor(isDialog())).performClick()
        app.idle()
        assertEquals(JSONObject(watch.document("a.js")).toString(2), content())
        text("数据 · 已保存").assertExists()
    }

    @Test fun scriptDataNotOfferedWithoutCapability() {
        // Without storage, the watch's hello omits the storage protocol, so the data entry is
        // disabled while upload stays enabled.
        watch.storageSupported = false
        open()
        desc("更多")
        text("脚本数据（需更新手环）").assertIsNotEnabled()
        text("上传").assertIsEnabled()
    }

    // 6. Busy and notices inside the editor

    @Test fun busyBarDuringSaveThenNoticeWithClose() {
        open()
        type("x")
        // The watch now ignores requests, so the save stays busy with back and save disabled; idle
        // then waits for the timeout's error notice.
        watch.answering = false
        click("保存")
        app.advance(100)
        text("正在保存 a.js").assertExists()
        ui.onNodeWithContentDescription("返回").assertIsNotEnabled()
        text("保存").assertIsNotEnabled()
        app.idle()
        assertTrue(app.screen.notice!!.error)
        desc("关闭提示")
        assertEquals(null, notice())
    }
}
