/*
 * Shows an incoming remote cast request, sends the user's answer, and starts casting if they
 * accept. onCreate builds a RemoteCastRequest from intent extras and clamps the quality values. It
 * closes at once if the id or requester is blank, and quick cast accepts without showing the
 * screen. respond sends the answer through SupabaseRemoteRegistry. On acceptance it either starts
 * the caster on an existing projection, or stores the request in pendingRequest and
 * pendingLocalUid and launches the system capture prompt. captureLauncher later reads those fields
 * to start the caster and ScreenShareService.
 */
package com.zero.legalcast.remotecloud

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.zero.legalcast.settings.CastQualitySettings
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.streaming.ScreenShareService
import com.zero.legalcast.ui.SectionEyebrow
import com.zero.legalcast.ui.ZeroTheme
import com.zero.legalcast.ui.ZeroThemeController
import com.zero.legalcast.ui.zeroBackground

class RemoteRequestActivity : ComponentActivity() {
    /**
     * Casting starts only if there is a pending request and the user granted capture (RESULT_OK
     * with data). Cancelling still reports RESULT_OK and closes the activity.
     */
    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val request = pendingRequest
        if (request != null && result.resultCode == RESULT_OK && result.data != null) {
            RemoteWebRtcRuntime.startCaster(this@RemoteRequestActivity, request, pendingLocalUid)
            startScreenShare(result.resultCode, requireNotNull(result.data))
        }
        setResult(RESULT_OK)
        finish()
    }
    /**
     * Set only in respond, just before the capture prompt is launched. A null value means no
     * accepted request is waiting for a capture result.
     */
    private var pendingRequest: RemoteCastRequest? = null
    /**
     * The uid computed in respond for the pending request. It stays empty until then.
     */
    private var pendingLocalUid: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate creates the window, so it can't move
        // below that call.
        if (intent.getBooleanExtra(EXTRA_QUICK_CAST, false)) {
            setTheme(R.style.QuickCastPromptTheme)
        }
        super.onCreate(savedInstanceState)
        // Runs before respond, which reads CastRuntime.localDeviceId.
        CastRuntime.start(this)

        // Missing string extras become empty, except the name, which falls back to a label.
        // Quality values are clamped: a height of 480 becomes 720 and 4320 becomes 2160. A rate of
        // 10 fps becomes 15 and 90 becomes 60. Absent values give 720 and 30.
        val request = RemoteCastRequest(
            id = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty(),
            requesterId = intent.getStringExtra(EXTRA_REQUESTER_ID).orEmpty(),
            requesterUid = intent.getStringExtra(EXTRA_REQUESTER_UID).orEmpty(),
            requesterName = intent.getStringExtra(EXTRA_REQUESTER_NAME) ?: "Remote Zero device",
            remoteControlRequested = intent.getBooleanExtra(EXTRA_REMOTE_CONTROL, false),
            qualitySettings = CastQualitySettings(
                adaptiveQualityEnabled = intent.getBooleanExtra(EXTRA_ADAPTIVE_QUALITY, false),
                resolutionHeight = intent.getIntExtra(EXTRA_RESOLUTION_HEIGHT, 720).coerceIn(720, 2160),
                framesPerSecond = intent.getIntExtra(EXTRA_FRAMES_PER_SECOND, 30).coerceIn(15, 60)
            )
        )
        // Without an id or requester the request can't be answered, so the activity closes without
        // responding or setting a result.
        if (request.id.isBlank() || request.requesterId.isBlank()) {
            finish()
            return
        }
        // Quick cast accepts without showing the screen. The capture prompt can still appear if no
        // projection is active.
        if (intent.getBooleanExtra(EXTRA_QUICK_CAST, false)) {
            respond(request, accepted = true)
            return
        }

        val preferences = CastPreferences(this)
        ZeroThemeController.initialize(preferences.darkModeEnabled)
        setContent {
            ZeroTheme(darkTheme = ZeroThemeController.darkMode) {
            RemoteRequestScreen(
                request = request,
                onAccept = { respond(request, accepted = true) },
                onDecline = { respond(request, accepted = false) }
            )
            }
        }
    }

    /**
     * Derives the local uid from the device id and the stored suffix, then sends the answer.
     * Everything after that waits for the registry callback and is moved to the UI thread, because
     * it finishes the activity or launches the capture prompt.
     */
    fun respond(request: RemoteCastRequest, accepted: Boolean) {
        val localUid = SupabaseRemoteRegistry.uidForDevice(
            CastRuntime.localDeviceId,
            CastPreferences(this).remoteUidSuffix
        )
        SupabaseRemoteRegistry.respondToRemoteRequest(request, CastRuntime.localDeviceId, localUid, accepted) {
            runOnUiThread {
                // A decline starts nothing and still reports RESULT_OK.
                if (!accepted) {
                    setResult(RESULT_OK)
                    finish()
                    return@runOnUiThread
                }
                // Stored before both start paths, so the caster uses the requester's quality.
                CastRuntime.setRequestedQualitySettings(request.qualitySettings)
                // An existing projection is reused, so no new capture prompt is shown.
                if (CastRuntime.hasActiveProjection()) {
                    RemoteWebRtcRuntime.startCaster(this, request, localUid)
                    setResult(RESULT_OK)
                    finish()
                    return@runOnUiThread
                }
                // No projection yet: remember the request and ask the user for screen capture
                pendingRequest = request
                pendingLocalUid = localUid
                // The system dialog's result comes back to captureLauncher, which reads the two
                // fields set just above.
                val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                captureLauncher.launch(manager.createScreenCaptureIntent())
            }
        }
    }

    /**
     * Passes the capture grant to ScreenShareService under the "result_code" and "result_data"
     * keys. It is started as a foreground service, which recent Android versions require for
     * holding a media projection.
     */
    private fun startScreenShare(resultCode: Int, data: Intent) {
        val serviceIntent = Intent(this, ScreenShareService::class.java)
            .putExtra("result_code", resultCode)
            .putExtra("result_data", data)
        startForegroundService(serviceIntent)
    }

    /**
     * Intent extra keys read in onCreate. Senders must use exactly these names.
     */
    companion object {
        const val EXTRA_REQUEST_ID = "request_id"
        const val EXTRA_REQUESTER_ID = "requester_id"
        const val EXTRA_REQUESTER_UID = "requester_uid"
        const val EXTRA_REQUESTER_NAME = "requester_name"
        const val EXTRA_REMOTE_CONTROL = "remote_control"
        const val EXTRA_ADAPTIVE_QUALITY = "adaptive_quality"
        const val EXTRA_RESOLUTION_HEIGHT = "resolution_height"
        const val EXTRA_FRAMES_PER_SECOND = "frames_per_second"
        /**
         * Switches the theme and skips the confirmation screen.
         */
        const val EXTRA_QUICK_CAST = "quick_cast"
    }
}

/**
 * A stateless confirmation screen. Both buttons only call back into respond through onAccept and
 * onDecline.
 */
@Composable
private fun RemoteRequestScreen(
    request: RemoteCastRequest,
    onAccept: () -> Unit,
    onDecline: () -> Unit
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
        SectionEyebrow("Remote cast request")
        Text(request.requesterName, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        Text(
            text = request.requesterUid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        // The wording depends on remoteControlRequested. The flag doesn't change what respond
        // does.
        Text(
            text = if (request.remoteControlRequested) {
                "This trusted user wants to view your screen with remote control."
            } else {
                "This trusted user wants to view your screen."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        // Shown on every path, though respond skips the capture prompt when a projection is
        // already active.
        Text(
            "Android will ask for screen capture permission next.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(10.dp))
        // Accept calls respond with accepted = true. Decline calls it with false, which closes the
        // activity after the answer is sent.
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
            Text("Accept and choose screen")
        }
        Spacer(Modifier.height(2.dp))
        OutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
            Text("Decline")
        }
    }
}
