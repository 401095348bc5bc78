package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

/**
 * Each invocation forwards exactly one undo call to the stored controller.
 */
internal class UndoAction(private val receiver: JavaScriptEditorController) : () -> Unit {
    override fun invoke() {
        receiver.undo()
    }
}
