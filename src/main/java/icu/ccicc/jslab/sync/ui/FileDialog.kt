/*
 * Closed set of file dialog states; Rename and Delete carry the file and a nullable device id.
 */
package icu.ccicc.jslab.sync.ui

import icu.ccicc.jslab.sync.protocol.ScriptFile

internal sealed interface FileDialog {
    data object Create : FileDialog
    data object ImportName : FileDialog
    data class Rename(val file: ScriptFile, val deviceId: String?) : FileDialog
    data class Delete(val file: ScriptFile, val dirty: Boolean = false, val deviceId: String?) : FileDialog
}
