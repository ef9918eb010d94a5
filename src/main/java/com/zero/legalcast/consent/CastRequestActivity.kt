/*
 * Asks the user to approve an incoming screen cast and, on approval, gets Android's screen-capture
 * permission and passes it to a foreground service. A normal launch shows a consent screen built
 * from intent extras. Its Allow button opens the system capture prompt, and Deny reports refusal
 * and closes. A quick-cast launch skips that screen, either reusing a projection that CastRuntime
 * already holds or going straight to the system prompt. The capture-result callback reports the
 * outcome to CastRuntime, starts ScreenShareService on success, and finishes the activity.
 */
package com.zero.legalcast.consent

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zero.legalcast.R
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.streaming.ScreenShareService
import com.zero.legalcast.ui.GlowPanel
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController
import com.zero.legalcast.ui.zeroBackground

class CastRequestActivity : ComponentActivity() {
    /**
     * Registered in a property initializer so it exists before the activity starts, as the result
     * API requires. A non-OK result code or a null data intent both count as refusal.
     */
    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // Acceptance is reported to CastRuntime before the share service is started.
            CastRuntime.respondToActiveRequest(true)
            startScreenShare(result.resultCode, requireNotNull(result.data))
        } else {
            CastRuntime.respondToActiveRequest(false)
        }
        // Finishes after both acceptance and refusal, so the activity closes once the system
        // prompt returns.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing name falls back to a generic label, and missing boolean extras read as false.
        val requesterName = intent.getStringExtra(EXTRA_REQUESTER_NAME) ?: "Another device"
        val remoteControlRequested = intent.getBooleanExtra(EXTRA_REMOTE_CONTROL_REQUESTED, false)
        val quickCast = intent.getBooleanExtra(EXTRA_QUICK_CAST, false)

        // setTheme has to run before super.onCreate for the theme to apply to the window.
        if (quickCast) {
            setTheme(R.style.QuickCastPromptTheme)
        }

        super.onCreate(savedInstanceState)

        if (quickCast) {
            // Skip the consent screen: reuse a running projection or go straight to the system prompt.
            Handler(Looper.getMainLooper()).post {
                if (CastRuntime.hasActiveProjection()) {
                    CastRuntime.respondToActiveRequest(true)
                    finish()
                } else {
                    startCapturePrompt()
                }
            }
            // Returning here skips the preference read, the theme controller setup and the consent
            // UI.
            return
        }

        val preferences = CastPreferences(this)
        // The dark-mode state is seeded from saved preferences before the UI is composed.
        ZeroThemeController.initialize(preferences.darkModeEnabled)

        setContent {
            ZeroTheme(ZeroThemeController.darkMode) {
                CastRequestScreen(
                    requesterName,
                    remoteControlRequested,
                    {
                        // Allow only marks the result OK and opens the system prompt. Acceptance
                        // is reported later, in the launcher callback, once Android grants
                        // capture.
                        setResult(RESULT_OK)
                        startCapturePrompt()
                    },
                    {
                        // Deny reports refusal immediately, without ever showing the system
                        // prompt.
                        setResult(RESULT_CANCELED)
                        CastRuntime.respondToActiveRequest(false)
                        finish()
                    }
                )
            }
        }
    }

    private fun startCapturePrompt() {
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The system intent shows Android's own capture confirmation, and its result comes back to
        // captureLauncher.
        captureLauncher.launch(manager.createScreenCaptureIntent())
    }

    private fun startScreenShare(resultCode: Int, data: Intent) {
        // Packs the granted result code and data intent as extras under these two keys.
        val intent = Intent(this, ScreenShareService::class.java)
            .putExtra("result_code", resultCode)
            .putExtra("result_data", data)
        // Starting it as a foreground service obliges ScreenShareService to call startForeground
        // shortly after it starts.
        startForegroundService(intent)
    }

    /**
     * Intent extra keys that callers use when they launch this activity.
     */
    companion object {
        const val EXTRA_REQUESTER_ID = "requester_id"
        const val EXTRA_REQUESTER_NAME = "requester_name"
        const val EXTRA_REMOTE_CONTROL_REQUESTED = "remote_control_requested"
        const val EXTRA_QUICK_CAST = "quick_cast"
    }
}

/**
 * Stateless consent card that returns the user's choice through onAllow and onDeny. The
 * remote-control line appears only when remoteControlRequested is true.
 */
@Composable
private fun CastRequestScreen(
    requesterName: String,
    remoteControlRequested: Boolean,
    onAllow: () -> Unit,
    onDeny: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .zeroBackground(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        GlowPanel(
            modifier = Modifier.fillMaxWidth(),
            accent = MaterialTheme.colorScheme.secondary
        ) {
            Text("INCOMING SESSION", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
            Text("Screen cast request", style = MaterialTheme.typography.headlineSmall)
            Text("$requesterName wants to view your entire screen live.")
            if (remoteControlRequested) {
                Text(
                    text = "Remote touch control is also requested.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Tells the user that a system dialog follows once they press Allow.
            Text(
                "Android will show its official capture confirmation next.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Button(onClick = onAllow, modifier = Modifier.fillMaxWidth()) { Text("Allow full-screen sharing") }
            OutlinedButton(onClick = onDeny, modifier = Modifier.fillMaxWidth()) { Text("Deny") }
        }
    }
}
