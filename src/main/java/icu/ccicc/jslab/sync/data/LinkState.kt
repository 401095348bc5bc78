/*
 * Immutable snapshot of the wear connection; its defaults describe a disconnected state with no
 * devices, files or sync, and no script storage support.
 */
package icu.ccicc.jslab.sync.data

import icu.ccicc.jslab.sync.protocol.ScriptFile

data class LinkState(
    val devices: List<WearDevice> = emptyList(),
    val device: WearDevice? = null,
    val phase: ConnectionPhase = ConnectionPhase.Disconnected,
    val files: List<ScriptFile> = emptyList(),
    val syncedAt: Long? = null,
    val scriptStorageSupported: Boolean = false,
)
