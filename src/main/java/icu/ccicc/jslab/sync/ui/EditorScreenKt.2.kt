package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.FormatIndentDecrease
import androidx.compose.material.icons.outlined.FormatIndentIncrease
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

// Toolbar under the editor: undo, redo and cursor move buttons, a row of symbols
// to insert, and the line and column status.

@Composable
private fun EditorToolbar(
    controller: JavaScriptEditorController,
    readOnly: Boolean,
    onPositionClick: () -> Unit
) {
    // One status snapshot drives the enabled states and both status texts, so they change
    // together.
    val status = controller.status
    Surface(color = MaterialTheme.colorScheme.surface) {
        // Navigation bar padding keeps the bottom status row clear of the system bar.
        Column(Modifier.navigationBarsPadding()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Undo and redo need both an editable buffer and history from the status. Every
                // other edit button checks only readOnly.
                IconButton(onClick = controller::undo, enabled = !readOnly && status.canUndo) {
                    Icon(Icons.AutoMirrored.Outlined.Undo, "撤销")
                }
                IconButton(onClick = controller::redo, enabled = !readOnly && status.canRedo) {
                    Icon(Icons.AutoMirrored.Outlined.Redo, "重做")
                }
                // The flag picks the direction: true is wired to the left chevron and false to the
                // right. Swapping it would make the two buttons move the cursor against their
                // icons.
                IconButton(onClick = { controller.move(true) }, enabled = !readOnly) {
                    Icon(Icons.Outlined.ChevronLeft, "左移")
                }
                IconButton(onClick = { controller.move(false) }, enabled = !readOnly) {
                    Icon(Icons.Outlined.ChevronRight, "右移")
                }
                IconButton(onClick = controller::indentSelection, enabled = !readOnly) {
                    Icon(Icons.Outlined.FormatIndentIncrease, "缩进")
                }
                IconButton(onClick = controller::outdentSelection, enabled = !readOnly) {
                    Icon(Icons.Outlined.FormatIndentDecrease, "取消缩进")
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Each row calls rememberScrollState separately, so the two rows keep independent
            // scroll offsets.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each entry is passed whole to insert(), so a multi-character string would be
                // inserted as one unit. All fifteen buttons are at least 40dp wide, so the row
                // scrolls instead of wrapping.
                listOf("(", ")", "{", "}", "[", "]", "'", "\"", "`", ";", ":", "=", "/", ".", ",").forEach { symbol ->
                    TextButton(
                        onClick = { controller.insert(symbol) },
                        enabled = !readOnly,
                        modifier = Modifier.defaultMinSize(minWidth = 40.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp)
                    ) {
                        Text(symbol, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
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
                // Total line count and the formatted byte size of the buffer.
                Text(
                    "${status.lines} 行 · ${formatSize(status.bytes)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // This click is not gated by readOnly, so the position action stays reachable in a
                // read-only editor.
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
