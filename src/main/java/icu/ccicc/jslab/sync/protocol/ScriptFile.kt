/*
 * Name and size of one script, as returned by the device listing.
 */
package icu.ccicc.jslab.sync.protocol

data class ScriptFile(val name: String, val size: Long)
