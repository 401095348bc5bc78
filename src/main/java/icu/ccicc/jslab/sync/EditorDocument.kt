/*
 * Immutable snapshot of one editor buffer, tracking its last saved text.
 */
package icu.ccicc.jslab.sync

import java.util.UUID

data class EditorDocument(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val content: String,
    val savedContent: String? = null,
    val deviceId: String? = null,
    val remoteExists: Boolean = false,
    val kind: EditorKind = EditorKind.Script,
    val storageBase: String? = null,
) {
    /**
     * A null savedContent never equals content, so it reads as dirty.
     */
    val dirty: Boolean get() = savedContent != content
}
