/*
 * Lists the three connection states: disconnected, connecting and ready.
 */
package icu.ccicc.jslab.sync.data

enum class ConnectionPhase {
    Disconnected, Connecting, Ready
}
