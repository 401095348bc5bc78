/*
 * Named text to export, with a random id and JavaScript MIME type by default.
 */
package icu.ccicc.jslab.sync

import java.util.UUID

data class ExportDocument(
    val name: String,
    val content: String,
    val id: String = UUID.randomUUID().toString(),
    val mimeType: String = "application/javascript",
)
