package com.zero.legalcast.viewer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController

class CastViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with markViewerActivityStopped in onDestroy, so each created instance is reported
        // started and stopped once.
        CastRuntime.markViewerActivityStarted()
        // Runs before setContent so the first frame already uses the saved theme.
        ZeroThemeController.initialize(CastPreferences(this).darkModeEnabled)
        setContent {
            val isDarkTheme = ZeroThemeController.darkMode
            ZeroTheme(darkTheme = isDarkTheme) {
                // remember keeps this only while the composition lives; after recreation it
                // restarts false.
                var immersive by remember { mutableStateOf(false) }
                LiveViewer(
                    immersive = immersive,
                    onToggleImmersive = {
                        immersive = !immersive
                        setImmersiveMode(enabled = immersive)
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        CastRuntime.markViewerActivityStopped()
        super.onDestroy()
    }

    private fun setImmersiveMode(enabled: Boolean) {
        // Letting content draw behind the bars while hidden avoids a blank strip where they were.
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (enabled) {
            // Swiped-in bars show only briefly and hide again without leaving immersive mode.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
