/*
 * Wraps controller.unindent() in a () -> Unit object passable as a plain callback.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.ui.editor.JavaScriptEditorController

internal class UnindentAction(private val controller: JavaScriptEditorController) : () -> Unit {
    override fun invoke() {
        controller.unindent()
    }
}
