/*
 * Adapts the controller's detach call into a (CodeEditor) -> Unit object usable as a callback.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController
import io.github.rosemoe.sora.widget.CodeEditor

internal class DetachEditor(private val controller: JavaScriptEditorController) : (CodeEditor) -> Unit {
    override fun invoke(editor: CodeEditor) {
        controller.detach(editor)
    }
}
