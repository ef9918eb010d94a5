/*
 * Shows the latest cast frame full screen, with a status text until a frame arrives and a corner
 * button that toggles immersive mode. The activity reports its start and destruction to
 * CastRuntime and seeds the theme from stored preferences. It passes the composable a fullscreen
 * flag and a toggle that also hides or shows the system bars. The composable reads the frame and
 * status from CastRuntime, turns the screen to match the frame's shape, and resends quality
 * settings every half second while it stays in composition.
 */
package com.zero.legalcast.viewer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController
import com.zero.legalcast.ui.zeroSurfaceHigh
import kotlinx.coroutines.delay

class CastViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reports the viewer as started before the UI is built; onDestroy makes the matching
        // markViewerActivityStopped call.
        CastRuntime.markViewerActivityStarted()
        // Only the first initialize call takes effect, so a later activity instance keeps any
        // dark-mode choice made since.
        ZeroThemeController.initialize(CastPreferences(this).darkModeEnabled)
        setContent {
            ZeroTheme(darkTheme = ZeroThemeController.darkMode) {
                // Plain remember keeps the flag through recomposition only, not through recreation
                // of the activity.
                var immersive by remember { mutableStateOf(false) }
                LiveViewer(
                    fullscreen = immersive,
                    onToggleFullscreen = {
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
        // Content draws behind the bars when immersive and fits inside them otherwise.
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (enabled) {
            // Hidden bars reappear briefly on an edge swipe instead of staying shown.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
private fun LiveViewer(
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit
) {
    val frame = CastRuntime.latestViewerFrame
    val status = CastRuntime.viewerConnectionStatus
    val context = LocalContext.current
    // This is null when the context is not an Activity, and then orientation changes and quality
    // sending are skipped.
    val activity = context as? Activity
    val frameWidth = frame?.width
    val frameHeight = frame?.height

    // Follow the orientation of the incoming frames.
    LaunchedEffect(frameWidth, frameHeight) {
        // The effect is keyed on the dimensions, so a new frame of the same size does not rerun
        // it. For example, 1920x1080 gives landscape, while 1080x1080 gives portrait because the
        // width is not greater than the height.
        val safeFrame = frame ?: return@LaunchedEffect
        activity?.requestedOrientation = if (safeFrame.width > safeFrame.height) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    // Keep sending the viewer's quality settings while it is shown.
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition, which cancels the coroutine
        // while it waits in delay.
        while (true) {
            activity?.let { CastRuntime.sendViewerQualitySettings(it) }
            delay(500L)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Until the first frame arrives, the connection status text is shown in place of the
        // image.
        if (frame == null) {
            Text(
                text = status,
                modifier = Modifier
                    .wrapContentSize()
                    .padding(20.dp),
                color = Color.White
            )
        } else {
            // Fit keeps the frame's aspect ratio and leaves black bars from the surrounding box.
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = "Live cast screen",
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(frame.width, frame.height) {
                        awaitEachGesture {
                            liveViewerGesture(frame)
                        }
                    },
                contentScale = ContentScale.Fit
            )
        }
        // This is declared after the image so it draws on top, in the top-right corner.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            shape = MaterialTheme.shapes.small,
            color = zeroSurfaceHigh.copy(alpha = 0.92f)
        ) {
            IconButton(
                onClick = onToggleFullscreen,
                modifier = Modifier.semantics {
                    // The label names the action a tap will take, based on the current fullscreen
                    // flag.
                    contentDescription = if (fullscreen) "Exit fullscreen" else "Enter fullscreen"
                }
            ) {
                LiveViewerIcon(fullscreen = fullscreen)
            }
        }
    }
}
