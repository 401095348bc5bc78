package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import icu.ccicc.jslab.sync.EditorDocument
import icu.ccicc.jslab.sync.ui.editor.EditorStatus
import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController
import io.github.rosemoe.sora.widget.CodeEditor

@Composable
fun EditorScreen(
    document: EditorDocument?,
    content: String,
    status: EditorStatus,
    error: String?,
    onContentChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false
) {
    val controller = remember { JavaScriptEditorController() }
    val darkTheme = isSystemInDarkTheme()
    // The editor's change listener is registered only once, in the factory, so this keeps it
    // calling the newest onContentChanged instead of the one from first composition.
    val currentOnChanged by rememberUpdatedState(onContentChanged)

    // 文档变化时替换编辑器文本
    LaunchedEffect(document?.uri) {
        // Keyed on the uri rather than the content, so edits that flow back as new content don't
        // reset the editor text. Only switching documents does.
        if (document != null) controller.setText(document.content)
    }

    // 主题跟随系统
    LaunchedEffect(darkTheme) { controller.applyColorScheme(darkTheme) }

    var showGoToLine by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        // 顶部状态栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "第 ${status.row} 行，第 ${status.column} 列  " +
                    if (error != null) "| $error" else "",
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp
            )
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { showGoToLine = !showGoToLine }) {
                Text("#${status.row}", fontFamily = FontFamily.Monospace)
            }
        }

        if (document != null) {
            AndroidView(
                factory = { context ->
                    CodeEditor(context).apply {
                        // The factory runs once per AndroidView, so readOnly and darkTheme are
                        // read only at creation. Later theme changes arrive through
                        // applyColorScheme, and document switches through setText.
                        controller.attach(this, document.content, darkTheme, { text ->
                            currentOnChanged(text)
                        }, readOnly)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    if (showGoToLine) {
        // Remembered inside the if, so the field starts empty each time the dialog opens.
        var rawInput by remember { mutableStateOf("") }
        // Input holds only digits, so null means empty or too large for Int, e.g. "99999999999".
        val target = rawInput.toIntOrNull()
        // Go is enabled only when target is in 1..status.lines, which is why its click can use
        // target!!.
        AlertDialog(
            onDismissRequest = { showGoToLine = false },
            text = {
                OutlinedTextField(
                    value = rawInput,
                    onValueChange = { input -> rawInput = input.filter { it.isDigit() } },
                    label = { Text("行号") },
                    supportingText = { Text("1–${status.lines}") },
                    isError = rawInput.isNotEmpty() && (target == null || target !in 1..status.lines),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        controller.goToLine(target!!)
                        showGoToLine = false
                    },
                    enabled = target != null && target in 1..status.lines
                ) { Text("Go") }
            }
        )
    }
}
