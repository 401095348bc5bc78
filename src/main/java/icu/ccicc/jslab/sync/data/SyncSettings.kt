/*
 * Abstracts the settings store as a preferences stream plus one suspend setter per field.
 */
package icu.ccicc.jslab.sync.data

import kotlinx.coroutines.flow.Flow

interface SyncSettings {
    val flow: Flow<SyncPreferences>

    suspend fun theme(value: ThemeMode)

    suspend fun proxy(enabled: Boolean)
}
