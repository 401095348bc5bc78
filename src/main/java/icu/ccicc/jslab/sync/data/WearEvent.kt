/*
 * Three connection events: available, lost with an optional node and reason, or a node's raw byte
 * message.
 */
package icu.ccicc.jslab.sync.data

sealed interface WearEvent {
    data object Available : WearEvent
    data class Lost(val nodeId: String?, val reason: String) : WearEvent
    data class Message(val nodeId: String, val bytes: ByteArray) : WearEvent
}
