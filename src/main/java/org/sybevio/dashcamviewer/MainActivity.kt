/*
 * Hosts the Compose UI and forwards start and stop lifecycle events to a DashcamViewModel taken
 * from ViewModelProvider, so the model survives configuration changes.
 */
package org.sybevio.dashcamviewer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var model: DashcamViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this)[DashcamViewModel::class.java]
        setContent {
            MaterialTheme {
                DashcamRoot(model)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The guard ensures the model is only called once onCreate has assigned it.
        if (::model.isInitialized) model.onAppForegrounded()
    }

    override fun onStop() {
        super.onStop()
        // Skipped while the activity is being recreated, as on rotation, so only a real departure
        // reports backgrounding.
        if (!isChangingConfigurations && ::model.isInitialized) model.onAppBackgrounded()
    }
}
