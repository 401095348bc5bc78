/*
 * Builds the editor screen's body and its bottom toolbar around one JavaScriptEditorController,
 * which both composables share. EditorScreenContent hosts a CodeEditor through AndroidView, and
 * EditorToolbar reads the controller's status and sends undo, redo, move, indent and insert calls
 * back to it. Search and replace settings live in MutableState holders that the caller owns; this
 * code reads and writes them through small helpers. createEditor makes the view and attaches the
 * controller before AndroidView's update step configures it, and formatSize turns the status byte
 * count into the size label.
 */
package icu.ccicc.jslab.sync.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.FormatIndentDecrease
import androidx.compose.material.icons.outlined.FormatIndentIncrease
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import icu.ccicc.jslab.sync.EditorDocument
import icu.ccicc.jslab.sync.ScreenState
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController
import io.github.rosemoe.sora.widget.CodeEditor
import java.util.Locale

// Lays out the editor screen's content below the app bar: the notice and busy bars,
// the edit hint and draft banner, the search panel when it is open, and the editor view itself.
@Composable
internal fun EditorScreenContent(
    state: ScreenState,
    onNoticeDismiss: () -> Unit,
    showEditHint: Boolean,
    scheme: ColorScheme,
    isConnected: Boolean,
    matchesDevice: Boolean,
    searchQueryState: MutableState<String>,
    replaceQueryState: MutableState<String>,
    matchCaseState: MutableState<Boolean>,
    showReplaceState: MutableState<Boolean>,
    controller: JavaScriptEditorController,
    readOnly: Boolean,
    searchVisibleState: MutableState<Boolean>,
    document: EditorDocument,
    darkTheme: Boolean,
    onEditState: State<(String) -> Unit>,
    wordWrap: Boolean,
    onDraftAction: () -> Unit,
    padding: PaddingValues,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        NoticeBar(state.notice, onNoticeDismiss)
        BusyBar(state)

        // The hint is a fixed string, shown only while the caller passes showEditHint as true.
        if (showEditHint) {
            Text(
                text = "\u4ee5 JSON \u7f16\u8f91 data \u548c config \u4e24\u4e2a\u5bf9\u8c61\u3002\u4fdd\u5b58\u65f6\u4f1a\u68c0\u67e5\u8bbe\u5907\u6570\u636e\u662f\u5426\u5df2\u53d8\u5316\uff0c\u51b2\u7a81\u65f6\u4fdd\u7559\u5f53\u524d\u4fee\u6539\u3002",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        }
        // The banner appears only for unsaved changes, unless the link is up and the document is
        // on its own device; a document that matches the device copy gets none.
        if (document.dirty && !(isConnected && matchesDevice)) {
            // Traced with dirty true: connected and matching hides the banner; connected but not
            // matching shows it; disconnected shows it whatever matchesDevice is, because the
            // negated pair is then false.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = scheme.primaryContainer,
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The first message is chosen only while connected to another device; every
                    // other case that reaches here gets the second.
                    Text(
                        text = if (!matchesDevice && isConnected) "\u6b64\u8349\u7a3f\u5c5e\u4e8e\u53e6\u4e00\u53f0\u8bbe\u5907\uff0c\u8bf7\u5728\u5c0f\u7c73\u8fd0\u52a8\u5065\u5eb7\u4e2d\u5207\u6362\u56de\u539f\u8bbe\u5907\u3002"
                        else "\u5f53\u524d\u4e3a\u672c\u5730\u8349\u7a3f\uff0c\u63e1\u624b\u6210\u529f\u540e\u53ef\u4fdd\u5b58\u5230\u8bbe\u5907\u3002",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The button appears with either message and only calls onDraftAction, so the
                    // caller decides what adopting the draft means in each case.
                    TextButton(onClick = onDraftAction) {
                        Text("采用草稿到当前设备")
                    }
                }
            }
        }

        // Each callback below is remembered with its own state holder as the key, so it keeps one
        // lambda instance across recompositions until the caller passes a different holder.
        if (isSearchVisible(searchVisibleState)) {
            val query = searchQuery(searchQueryState)
            val onQueryChange = remember(
                searchQueryState
            ) {
                {
                    value: String -> setText(searchQueryState, value)
                }
            }
            val replaceQuery = replaceQuery(replaceQueryState)
            val onReplaceChange = remember(
                replaceQueryState
            ) {
                {
                    value: String -> setText(replaceQueryState, value)
                }
            }
            val matchCase = isMatchCase(matchCaseState)
            // The toggle reads the holder again at click time instead of using the matchCase
            // captured above, so it always flips the latest value even though the lambda is kept.
            val onToggleMatchCase = remember(
                matchCaseState
            ) {
                {
                    setMatchCase(matchCaseState, !isMatchCase(matchCaseState))
                }
            }
            val showReplace = isReplaceVisible(showReplaceState)
            val onToggleReplace = remember(
                showReplaceState
            ) {
                {
                    setReplaceVisible(showReplaceState, !isReplaceVisible(showReplaceState))
                }
            }
            // Closing only clears the visibility flag; the query, replace text and toggles stay in
            // their holders and come back when the panel reopens.
            val onClose = remember(searchVisibleState) { { setSearchVisible(searchVisibleState, false) } }
            SearchPanel(
                query,
                onQueryChange,
                replaceQuery,
                onReplaceChange,
                matchCase,
                onToggleMatchCase,
                showReplace,
                onToggleReplace,
                controller,
                readOnly,
                onClose,
            )
        }

        // The editor view is recreated whenever the document changes.
        key(document.id) {
            // weight(1f) gives the editor all of the Column's height left after the bars, hint,
            // banner and search panel; clip rounds the corners of the hosted Android view.
            val editorModifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp))
            // The release handler is passed as onRelease, which runs when this AndroidView leaves
            // composition, for example when a new document.id discards the keyed block.
            val editorRelease = remember(controller) { DetachEditor(controller) }
            // AndroidView calls its factory once per view instance, so a change in these keys
            // makes a new lambda but not a new view; a new view comes only from the document.id
            // key above.
            val editorFactory = remember(
                controller,
                document,
                darkTheme,
                onEditState,
                wordWrap
            ) {
                {
                    context: Context ->
                    createEditor(
                        controller,
                        document,
                        darkTheme,
                        wordWrap,
                        onEditState,
                        context,
                    )
                }
            }
            // The editor parameter is unused: theme and read-only state go through the controller,
            // which createEditor already attached to this view, and a change in darkTheme or
            // readOnly yields a new update lambda that reapplies both.
            val editorConfig = remember(controller, darkTheme, readOnly) {
                {
                    editor: CodeEditor ->
                    controller.applyTheme(darkTheme)
                    controller.setReadOnly(readOnly)
                }
            }
            AndroidView(
                factory = editorFactory,
                modifier = editorModifier,
                onRelease = editorRelease,
                update = editorConfig,
            )
        }
    }
}

// Toolbar under the editor: undo, redo and cursor move buttons, a row of symbols
// to insert, and the line and column status.

@Composable
internal fun EditorToolbar(
    controller: JavaScriptEditorController,
    readOnly: Boolean,
    onPositionClick: () -> Unit
) {
    // status is read once per composition, and every enabled flag and label in the toolbar comes
    // from this one snapshot.
    val status = controller.status
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.navigationBarsPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Undo and redo need both write access and the controller's history flag; the
                // move, indent and symbol buttons check only readOnly.
                IconButton(onClick = controller::undo, enabled = !readOnly && status.canUndo) {
                    Icon(Icons.AutoMirrored.Outlined.Undo, "撤销")
                }
                IconButton(onClick = controller::redo, enabled = !readOnly && status.canRedo) {
                    Icon(Icons.AutoMirrored.Outlined.Redo, "重做")
                }
                // The Boolean sets the direction: true goes with the left chevron, false with the
                // right.
                IconButton(onClick = { controller.move(true) }, enabled = !readOnly) {
                    Icon(Icons.Outlined.ChevronLeft, "左移")
                }
                IconButton(onClick = { controller.move(false) }, enabled = !readOnly) {
                    Icon(Icons.Outlined.ChevronRight, "右移")
                }
                // IndentAction and UnindentAction are called during composition to build the click
                // handlers passed to the buttons.
                IconButton(onClick = IndentAction(controller), enabled = !readOnly) {
                    Icon(Icons.Outlined.FormatIndentIncrease, "缩进")
                }
                IconButton(onClick = UnindentAction(controller), enabled = !readOnly) {
                    Icon(Icons.Outlined.FormatIndentDecrease, "取消缩进")
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each of the 15 symbols is inserted as its literal text; "\"" is a double quote.
                // The row scrolls sideways because the buttons can be wider than the screen.
                listOf("(", ")", "{", "}", "[", "]", "'", "\"", "`", ";", ":", "=", "/", ".", ",").forEach { symbol ->
                    TextButton(
                        onClick = { controller.insert(symbol) },
                        enabled = !readOnly,
                        modifier = Modifier.defaultMinSize(minWidth = 40.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp)
                    ) {
                        // The monospace font makes brackets and quotes easy to tell apart on these
                        // small buttons.
                        Text(symbol, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The size uses formatSize, so a status of 40 lines and 1536 bytes reads with "1.5
                // KB" after the line count.
                Text(
                    "${status.lines} 行 · ${formatSize(status.bytes)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Only this position label is clickable, and it hands the tap to onPositionClick.
                Text(
                    "行 ${status.line} · 列 ${status.column}",
                    modifier = Modifier.clickable(onClick = onPositionClick),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Builds the editor view for a document and attaches the controller to it. Edits go out through
// the onEdit held in onEditState, so the view always calls the latest one.
private fun createEditor(
    controller: JavaScriptEditorController,
    document: EditorDocument,
    darkTheme: Boolean,
    wordWrap: Boolean,
    onEditState: State<(String) -> Unit>,
    context: Context,
): CodeEditor = CodeEditor(context).also { editor ->
    controller.attach(editor, document.content, darkTheme, { text -> currentOnTextChange(onEditState)(text) })
    // Word wrap is set once here, on the view the controller has just taken over.
    editor.setWordwrap(wordWrap)
}

// Byte counts as shown beside the line count: 512 B, 1.5 KB, 2.0 MB.
internal fun formatSize(bytes: Long): String = when {
    // Anything under 1024 is shown as whole bytes, so 1023 gives "1023 B"; a negative count also
    // lands here, as -5 gives "-5 B".
    bytes < 1024 -> "$bytes B"
    // Locale.ROOT keeps a dot as the decimal separator on every device locale. For example, 1536 /
    // 1024.0 = 1.5 gives "1.5 KB", while 1048575 rounds up to "1024.0 KB" because the next unit
    // starts only at 1048576; beyond that, 2097152 gives "2.0 MB".
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024))
}
