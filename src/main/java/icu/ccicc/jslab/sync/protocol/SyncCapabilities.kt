/*
 * Holds sync feature flags; script storage defaults to off.
 */
package icu.ccicc.jslab.sync.protocol

data class SyncCapabilities(val scriptStorageSupported: Boolean = false)
