/*
 * An immutable settings snapshot whose defaults follow the system theme with the cloud proxy
 * enabled.
 */
package icu.ccicc.jslab.sync.data

data class SyncPreferences(
    val theme: ThemeMode = ThemeMode.System,
    val cloudProxy: Boolean = true,
)
