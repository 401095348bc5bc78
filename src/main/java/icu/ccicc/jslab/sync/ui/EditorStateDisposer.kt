/*
 * Cleans up after a disposable effect by removing the editor's saved state from the
 * SaveableStateHolder.
 */
package icu.ccicc.jslab.sync.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.saveable.SaveableStateHolder

class EditorStateDisposer(
    private val editorId: String?,
    private val editorStateHolder: SaveableStateHolder
) : DisposableEffectResult {
    override fun dispose() {
        // A null editorId skips the removal entirely.
        editorId?.let { editorStateHolder.removeState(it) }
    }
}
