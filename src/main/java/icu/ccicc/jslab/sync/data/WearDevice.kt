/*
 * Plain value pairing a wearable device's id with its display name.
 */
package icu.ccicc.jslab.sync.data

data class WearDevice(val id: String, val name: String)
