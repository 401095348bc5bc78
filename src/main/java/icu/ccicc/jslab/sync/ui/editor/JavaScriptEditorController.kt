/*
 * Binds one sora CodeEditor at a time to Compose state for a JavaScript editing screen. attach
 * configures the view, restores caret, scroll, font size, word wrap and search, and subscribes to
 * editor events; detach captures that state and releases the view. Content, selection and search
 * events feed refreshStatus, which publishes a fresh EditorStatus for the UI and snapshots the
 * viewport. Edit actions check that a view is attached and editable before acting. The Saver
 * persists the viewport fields and word wrap, so a recreated controller resumes where the old one
 * stopped.
 */
package icu.ccicc.jslab.sync.ui.editor

import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.inputmethod.EditorInfo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.Saver

import io.github.rosemoe.sora.event.BuildEditorInfoEvent
import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.PublishSearchResultEvent
import io.github.rosemoe.sora.event.ScrollEvent
import io.github.rosemoe.sora.event.SelectionChangeEvent
import io.github.rosemoe.sora.widget.CodeEditor
import io.github.rosemoe.sora.widget.EditorSearcher
import io.github.rosemoe.sora.widget.component.EditorAutoCompletion

internal class JavaScriptEditorController(initialText: String = "") {
    internal var view: CodeEditor? = null
        private set
    /**
     * Seeded from initialText before any view exists: "a\nb" gives 2 lines and 3 bytes (UTF-8).
     * refreshStatus replaces it once a view is attached.
     */
    var status by mutableStateOf(
        EditorStatus(
            lines = initialText.count { it == '\n' } + 1,
            bytes = initialText.toByteArray().size.toLong(),
        )
    )
        private set
    var wordWrap by mutableStateOf(false)
        private set
    /**
     * UTF-8 size of the buffer, recomputed on each content change and copied into status by
     * refreshStatus.
     */
    private var byteCount = 0L
    private var matchCase = false
    private var query = ""
    private var fontSize = 14f
    /**
     * Selection as character offsets and scroll offsets in pixels, captured from the live view and
     * reapplied on the next attach.
     */
    private var start = 0
    private var end = 0
    private var x = 0
    private var y = 0
    /**
     * Theme last applied to the current view; null means none yet, so the next applyTheme always
     * runs.
     */
    private var darkTheme: Boolean? = null

    fun attach(editor: CodeEditor, content: String, dark: Boolean, onEdit: (String) -> Unit, preview: Boolean = false) {
        // Only one view at a time: attaching a second without a detach throws
        // IllegalStateException.
        check(view == null)
        view = editor
        byteCount = content.toByteArray().size.toLong()
        editor.setTypefaceText(Typeface.MONOSPACE)
        editor.setTypefaceLineNumber(Typeface.MONOSPACE)
        editor.setTextSize(fontSize)
        editor.setScaleTextSizes(9f, 30f)
        editor.setLineSpacing(0f, 1.4f)
        val density = editor.resources.displayMetrics.density
        editor.setLineNumberMarginLeft(10f * density)
        editor.setDividerMargin(8f * density, 10f * density)
        editor.isScalable = true
        editor.isLineNumberEnabled = true
        editor.setPinLineNumber(true)
        editor.setHighlightCurrentLine(true)
        editor.setHighlightBracketPair(true)
        editor.setBlockLineEnabled(true)
        editor.setWordwrap(wordWrap)
        editor.tabWidth = 2
        editor.props.singleDirectionFling = false
        editor.props.autoIndent = true
        editor.props.symbolPairAutoCompletion = true
        editor.setScrollBarEnabled(true)
        editor.setVerticalExtraSpaceFactor(0.4f)
        editor.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        editor.setText(content)
        applyTheme(dark)
        if (preview) JavaScriptLanguages.highlightPreview(editor)
        // Saved offsets may exceed a shorter text. With start 50, end 40 and 30 chars, both clamp
        // to 30, and end never falls before start.
        val caretStart = editor.text.indexer.getCharPosition(start.coerceIn(0, editor.text.length))
        val caretEnd = editor.text.indexer.getCharPosition(end.coerceIn(start.coerceAtMost(editor.text.length), editor.text.length))
        editor.setSelectionRegion(caretStart.line, caretStart.column, caretEnd.line, caretEnd.column, false)
        // onEdit gets the full text on every change, including the setText calls from
        // replaceContent.
        editor.subscribeEvent(ContentChangeEvent::class.java) { _, _ ->
            val next = editor.text.toString()
            byteCount = next.toByteArray().size.toLong()
            onEdit(next)
            refreshStatus()
            // Refreshes again after the current message, skipped if this editor was detached or
            // replaced in the meantime.
            editor.post { if (view === editor) refreshStatus() }
        }
        editor.subscribeEvent(SelectionChangeEvent::class.java) { _, _ -> refreshStatus() }
        editor.subscribeEvent(PublishSearchResultEvent::class.java) { _, _ -> refreshStatus() }
        // Scrolling changes no status fields, so it only records the viewport.
        editor.subscribeEvent(ScrollEvent::class.java) { _, _ -> captureViewport() }
        // Keep the soft keyboard from switching to fullscreen extract mode
        editor.subscribeEvent(BuildEditorInfoEvent::class.java) { event, _ -> event.editorInfo.imeOptions = event.editorInfo.imeOptions or EditorInfo.IME_FLAG_NO_FULLSCREEN }
        // Copied now because refreshStatus below calls captureViewport, which overwrites x and y
        // with the fresh view's offsets before the posted scroll runs.
        val offsetX = x
        val offsetY = y
        editor.post {
            if (view === editor) {
                // A zero-duration scroll from the origin by the saved offset, clamped to the
                // view's current scroll range.
                editor.scroller.startScroll(0, 0, offsetX.coerceIn(0, editor.scrollMaxX), offsetY.coerceIn(0, editor.scrollMaxY), 0)
                editor.invalidate()
            }
        }
        // Re-runs the query kept from the previous view.
        search(query, matchCase)
        refreshStatus()
    }

    fun detach(editor: CodeEditor) {
        if (view !== editor) return
        // Captured before view is cleared, since captureViewport reads through view.
        captureViewport()
        view = null
        // Forgetting the theme makes the next attach apply it to the new view.
        darkTheme = null
        editor.release()
    }

    fun applyTheme(dark: Boolean) {
        val editor = view ?: return
        if (darkTheme == dark) return
        JavaScriptLanguages.apply(editor, dark)
        darkTheme = dark
    }

    fun setReadOnly(readOnly: Boolean) {
        view?.isEditable = !readOnly
    }

    fun undo() {
        // The refresh after it keeps canUndo and canRedo in status in step with the undo stack.
        view?.takeIf { it.isEditable && it.canUndo() }?.undo()
        refreshStatus()
    }

    fun redo() {
        view?.takeIf { it.isEditable && it.canRedo() }?.redo()
        refreshStatus()
    }

    fun indent() {
        view?.takeIf { it.isEditable }?.indentOrCommitTab()
        refreshStatus()
    }

    fun unindent() {
        view?.takeIf { it.isEditable }?.unindentSelection()
        refreshStatus()
    }

    /**
     * Commits at the caret as if typed, then shows the keyboard.
     */
    fun insert(text: String) {
        view?.takeIf { it.isEditable }?.let {
            it.requestFocus()
            it.commitText(text, true)
            it.showSoftInput()
        }
    }

    fun move(left: Boolean) {
        view?.let { if (left) it.moveSelectionLeft() else it.moveSelectionRight() }
    }

    fun toggleWordWrap() {
        // Kept even without a view; attach applies it.
        wordWrap = !wordWrap
        view?.setWordwrap(wordWrap)
    }

    /** Puts text in place of the whole buffer; the change reaches onEdit like a typed one. */
    fun replaceContent(text: String) {
        view?.setText(text)
    }

    /**
     * Re-indents every line by bracket depth, two spaces a level, one level less for a line that
     * starts with a closing bracket; blank lines become empty. Brackets in strings and comments
     * don't count, and a line that starts inside a block comment or template string stays as it
     * is. The whole buffer is replaced in one edit, so one undo takes it back.
     */
    fun format() {
        val editor = view?.takeIf { it.isEditable } ?: return
        val text = editor.text
        val original = text.toString()
        var depth = 0
        // The open string or comment: a quote character, '*' for a block comment, or none.
        var open: Char? = null
        // Each line's indent uses the depth left by the lines above, and its own brackets are
        // scanned afterwards. With depth 2, "})" gets one level (two spaces), then drops depth to
        // 0.
        val formatted = original.split('\n').joinToString("\n") { line ->
            val trimmed = line.trimStart()
            val result = when {
                // Inside a carried-over block comment or template string, the line is kept
                // untouched, leading spaces included.
                open != null -> line
                trimmed.isEmpty() -> ""
                else -> "  ".repeat((depth - if (trimmed[0] in "}])") 1 else 0).coerceAtLeast(0)) + trimmed
            }
            var i = 0
            while (i < line.length) {
                val c = line[i]
                val next = line.getOrNull(i + 1)
                when {
                    open == '*' -> if (c == '*' && next == '/') { open = null; i++ }
                    // A backslash skips the next character, so an escaped quote doesn't end the
                    // string.
                    open != null -> if (c == '\\') i++ else if (c == open) open = null
                    // The rest of the line is a comment, so its brackets don't count.
                    c == '/' && next == '/' -> break
                    c == '/' && next == '*' -> { open = '*'; i++ }
                    c == '"' || c == '\'' || c == '`' -> open = c
                    c in "{[(" -> depth++
                    c in "}])" -> depth = (depth - 1).coerceAtLeast(0)
                }
                i++
            }
            // Only block comments and template strings run on past the end of a line.
            if (open == '"' || open == '\'') open = null
            result
        }
        // No edit is made when nothing changed, so an already formatted buffer gains no undo
        // entry.
        if (formatted != original) {
            // Spans from the first position to the end of the last line, replacing everything as a
            // single edit.
            text.replace(0, 0, text.lineCount - 1, text.getColumnCount(text.lineCount - 1), formatted)
        }
    }

    /** Opens the completion window for the word before the caret. */
    fun showCompletions() {
        view?.takeIf { it.isEditable }?.getComponent(EditorAutoCompletion::class.java)?.requireCompletion()
    }

    fun goToLine(line: Int) {
        val editor = view ?: return
        // Takes a 1-based line at column 0: 0 goes to the first line, and 999 on a 10-line buffer
        // goes to the last.
        editor.setSelection((line - 1).coerceIn(0, editor.lineCount - 1), 0)
        editor.requestFocus()
    }

    fun search(value: String, caseSensitive: Boolean = false) {
        // Stored even without a view, so attach can repeat the search.
        query = value
        matchCase = caseSensitive
        view?.searcher?.let {
            // The options take an ignore-case flag, hence the negation. An empty value clears the
            // search and its matches.
            if (value.isEmpty()) it.stopSearch() else it.search(value, EditorSearcher.SearchOptions(EditorSearcher.SearchOptions.TYPE_NORMAL, !caseSensitive))
            refreshStatus()
        }
    }

    fun nextMatch(previous: Boolean = false) {
        view?.searcher?.takeIf { it.hasQuery() }?.let { if (previous) it.gotoPrevious() else it.gotoNext() }
    }

    fun replaceCurrent(replacement: String) {
        view?.takeIf { it.isEditable }?.searcher?.takeIf { it.hasQuery() }?.let {
            // If the caret isn't on a match, moves to the next one first so that replaceThis has a
            // match to act on.
            if (!it.isMatchedPositionSelected) it.gotoNext()
            it.replaceThis(replacement)
        }
    }

    fun replaceAll(replacement: String) {
        view?.takeIf { it.isEditable }?.searcher?.takeIf { it.hasQuery() }?.replaceAll(replacement)
    }

    private fun captureViewport() {
        view?.let { editor ->
            start = editor.cursor.left
            end = editor.cursor.right
            x = editor.offsetX
            y = editor.offsetY
            // textSizePx is in pixels; fontSize keeps the sp value that attach passes to
            // setTextSize.
            fontSize = editor.textSizeSp()
        }
    }

    /**
     * API 34 adds deriveDimension for the pixel-to-sp conversion; older releases divide by
     * scaledDensity.
     */
    private fun CodeEditor.textSizeSp(): Float = if (Build.VERSION.SDK_INT >= 34) {
        TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, textSizePx, resources.displayMetrics)
    } else {
        textSizePx / resources.displayMetrics.scaledDensity
    }

    private fun refreshStatus() {
        val editor = view ?: return
        // Also snapshots the viewport, so every status refresh keeps the saved caret and scroll
        // current.
        captureViewport()
        val searcher = editor.searcher
        status = EditorStatus(
            line = editor.cursor.rightLine + 1,
            column = editor.cursor.rightColumn + 1,
            lines = editor.lineCount,
            bytes = byteCount,
            canUndo = editor.canUndo(),
            canRedo = editor.canRedo(),
            matches = if (searcher.hasQuery()) searcher.matchedPositionCount else 0,
            matchIndex = if (searcher.hasQuery()) searcher.currentMatchedPositionIndex + 1 else 0,
        )
    }

    companion object {
        /**
         * Save and restore must agree on list order. The query, case flag and theme aren't stored,
         * so a restored controller starts with no search, and its status holds defaults until
         * attach refreshes it.
         */
        val Saver: Saver<JavaScriptEditorController, Any> = listSaver(
            save = {
                it.captureViewport()
                listOf(it.start, it.end, it.x, it.y, it.fontSize, it.wordWrap)
            },
            restore = {
                JavaScriptEditorController().apply {
                    start = it[0] as Int
                    end = it[1] as Int
                    x = it[2] as Int
                    y = it[3] as Int
                    fontSize = it[4] as Float
                    wordWrap = it[5] as Boolean
                }
            },
        )
    }
}
