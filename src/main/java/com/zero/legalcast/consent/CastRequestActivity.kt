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
import com.zero.legalcast.R
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.streaming.ScreenShareService
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController

class CastRequestActivity : ComponentActivity() {
    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // Consent is reported before the service starts. A cancel or missing data counts as a
            // refusal.
            CastRuntime.respondToActiveRequest(true)
            startScreenShare(result.resultCode, requireNotNull(result.data))
        } else {
            CastRuntime.respondToActiveRequest(false)
        }
        // Finishes in every outcome, so this path answers the request exactly once.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val requesterName = intent.getStringExtra(EXTRA_REQUESTER_NAME) ?: "Another device"
        val remoteControlRequested = intent.getBooleanExtra(EXTRA_REMOTE_CONTROL_REQUESTED, false)
        val quickCast = intent.getBooleanExtra(EXTRA_QUICK_CAST, false)

        if (quickCast) {
            // The theme must be applied before super.onCreate for the window to use it.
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
            return
        }

        val preferences = CastPreferences(this)
        // Set up only on the consent path, since quick cast shows no Compose screen.
        ZeroThemeController.initialize(preferences.darkModeEnabled)

        setContent {
            ZeroTheme(ZeroThemeController.darkMode) {
                CastRequestScreen(
                    requesterName,
                    remoteControlRequested,
                    {
                        // The request is only answered after the system capture prompt returns.
                        setResult(RESULT_OK)
                        startCapturePrompt()
                    },
                    {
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
        captureLauncher.launch(manager.createScreenCaptureIntent())
    }

    private fun startScreenShare(resultCode: Int, data: Intent) {
        val intent = Intent(this, ScreenShareService::class.java)
            .putExtra("result_code", resultCode)
            .putExtra("result_data", data)
        // The projection result code and data are passed to the service unchanged under the keys
        // it reads.
        startForegroundService(intent)
    }

    companion object {
        const val EXTRA_REQUESTER_ID = "requester_id"
        const val EXTRA_REQUESTER_NAME = "requester_name"
        const val EXTRA_REMOTE_CONTROL_REQUESTED = "remote_control_requested"
        const val EXTRA_QUICK_CAST = "quick_cast"
    }
}
