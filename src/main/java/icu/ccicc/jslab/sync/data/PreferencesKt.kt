@file:JvmName("PreferencesKt")

package icu.ccicc.jslab.sync.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Single shared store per process, since DataStore forbids two active instances for one file.
 */
internal val Context.settings by preferencesDataStore(name = "sync_settings")
