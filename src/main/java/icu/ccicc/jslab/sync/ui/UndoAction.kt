/*
 * Wraps controller.undo() in a () -> Unit object passable as a callback.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

internal class UndoAction(private val controller: JavaScriptEditorController) : () -> Unit {
    override fun invoke() {
        controller.undo()
    }
}
