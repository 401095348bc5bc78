/*
 * Android entry activity that hosts the Compose SyncApp UI over one SyncViewModel and calls its
 * flushDraft each time the activity stops.
 */
package icu.ccicc.jslab.sync

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import icu.ccicc.jslab.sync.ui.SyncApp

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps this model across configuration changes such as rotation.
     */
    private val model: SyncViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SyncApp(model) }
    }

    override fun onStop() {
        model.flushDraft()
        super.onStop()
    }
}
