/*
 * Keeps the theme choice and cloud-proxy flag in the app-wide "sync_settings" DataStore and
 * exposes them as one SyncPreferences stream. Each setter edits a single key, and the stream
 * reflects every edit.
 */
package icu.ccicc.jslab.sync.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Declared as a delegate so that only one DataStore exists per process for this file, since two
 * live stores on the same file would conflict.
 */
internal val Context.settings by preferencesDataStore(name = "sync_settings")

class Preferences(context: Context) : SyncSettings {
    // The application context keeps the store from being tied to a short-lived Activity.
    private val store = context.applicationContext.settings
    private val themeKey = stringPreferencesKey("theme")
    private val proxyKey = booleanPreferencesKey("cloud_proxy")

    // A missing theme name, or one matching no ThemeMode constant, decodes to System instead of
    // failing the stream.
    override val flow: Flow<SyncPreferences> = store.data
        .catch {
            // An unreadable store falls back to defaults; other errors propagate.
            if (it !is IOException) throw it
            emit(emptyPreferences())
        }
        .map { preferences ->
            val mode = runCatching { ThemeMode.valueOf(preferences[themeKey] ?: ThemeMode.System.name) }
                .getOrDefault(ThemeMode.System)
            // A proxy key that was never written reads as true, the same as the SyncPreferences
            // default.
            SyncPreferences(
                theme = mode,
                cloudProxy = preferences[proxyKey] ?: true,
            )
        }

    override suspend fun theme(value: ThemeMode) {
        store.edit { preferences -> preferences[themeKey] = value.name }
    }

    override suspend fun proxy(enabled: Boolean) {
        store.edit { preferences -> preferences[proxyKey] = enabled }
    }
}
