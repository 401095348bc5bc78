/*
 * Upload awaiting sending: name, content, target device and optional editor id.
 */
package icu.ccicc.jslab.sync

data class PendingUpload(
    val name: String,
    val content: String,
    val deviceId: String,
    val editorId: String? = null,
)
