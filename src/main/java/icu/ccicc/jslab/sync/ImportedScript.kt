/*
 * Incoming script text whose name and source device may be absent.
 */
package icu.ccicc.jslab.sync

data class ImportedScript(
    val name: String?,
    val content: String,
    val deviceId: String?,
)
