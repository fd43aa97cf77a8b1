package com.quaretix.crt

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Single-Activity app: hosts QuareTix's Compose UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the QuareTixApp composable, and nothing else is set here.
        setContent {
            QuareTixApp()
        }
    }
}
