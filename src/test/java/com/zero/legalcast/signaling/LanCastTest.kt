/*
 * Runs a LAN cast request end to end in one process, with MainActivity as the requester and the
 * Quick Cast listener service as the receiver over the loopback address. The first test walks
 * through a denied request, then an accepted one, and checks that only acceptance adds the
 * requester to CastRuntime's trusted ids, which then marks later requests as Quick Cast. The
 * second test seeds a fake backend table and checks that the listener's polling opens a pending
 * remote request exactly once.
 */
package com.zero.legalcast.signaling

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zero.legalcast.MainActivity
import com.zero.legalcast.TestDevice
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.remotecloud.RemoteRequestActivity
import com.zero.legalcast.security.AppLockSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Both ends in one process: MainActivity requests, the Quick Cast listener receives.
 */
@RunWith(RobolectricTestRunner::class)
class LanCastTest {
    /**
     * The init block runs before the rule below is created, so MainActivity opens unlocked.
     */
    init {
        AppLockSession.unlocked = true
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Taps the reported device and returns the intent the app asked to start for the consent
     * screen.
     */
    private fun request(): Intent {
        compose.onNodeWithText("Receiver").performClick()
        return TestDevice.started(CastRequestActivity::class.java)
    }

    /**
     * Polls the UI for up to 10 seconds until a node with this status text appears.
     */
    private fun status(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun declinedThenAcceptedRequestTrustsTheRequesterForQuickCast() {
        // Creating the listener service makes this process the receiving end.
        Robolectric.buildService(QuickCastListenerService::class.java).create()
        TestDevice.reportNearby(CastDevice("receiver", "Receiver", "127.0.0.1", CastRuntime.signalingPort, false))
        compose.waitForIdle()

        val first = request()
        // The default is true, so false here proves the extra was sent as false for an untrusted
        // receiver.
        assertFalse(first.getBooleanExtra(CastRequestActivity.EXTRA_QUICK_CAST, true))
        assertEquals(CastRuntime.localDeviceId, first.getStringExtra(CastRequestActivity.EXTRA_REQUESTER_ID))
        val denied = Robolectric.buildActivity(CastRequestActivity::class.java, first).setup()
        compose.onNodeWithText("Deny").performClick()
        status("Receiver declined the request.")
        assertTrue(denied.get().isFinishing)
        denied.pause().stop().destroy()
        // Denying adds nothing to the trusted set.
        assertTrue(CastRuntime.trustedDeviceIds().isEmpty())

        val consent = Robolectric.buildActivity(CastRequestActivity::class.java, request()).setup().get()
        compose.onNodeWithText("Allow full-screen sharing").performClick()
        // Granting capture permission is what lets acceptance go through.
        TestDevice.grantCapture(consent)
        status("Receiver accepted. Opening the viewer...")
        assertEquals(setOf(CastRuntime.localDeviceId), CastRuntime.trustedDeviceIds())

        // Once trusted, a third request is sent as a Quick Cast.
        assertTrue(request().getBooleanExtra(CastRequestActivity.EXTRA_QUICK_CAST, false))
    }

    @Test
    fun listenerOpensEachPendingRemoteRequestOnce() {
        val backend = TestDevice.backend()
        try {
            // A pending remote request row targeting this device, with control, 1080p and 60 fps
            // requested.
            backend.table("zero_remote_requests") += JSONObject().put("id", "request-1").put("requester_id", "phone-r")
                .put("requester_uid", "ZERO-R").put("requester_name", "Phone R").put("target_device_id", CastRuntime.localDeviceId)
                .put("remote_control_requested", true).put("requested_resolution", 1080).put("requested_fps", 60)
                .put("status", "pending").put("created_at", "2999-01-01T00:00:00.000Z")
            // Creating the listener starts polling the backend table.
            Robolectric.buildService(QuickCastListenerService::class.java).create()
            val intent = TestDevice.started(RemoteRequestActivity::class.java)
            assertEquals("request-1", intent.getStringExtra(RemoteRequestActivity.EXTRA_REQUEST_ID))
            assertEquals("ZERO-R", intent.getStringExtra(RemoteRequestActivity.EXTRA_REQUESTER_UID))
            assertEquals("Phone R", intent.getStringExtra(RemoteRequestActivity.EXTRA_REQUESTER_NAME))
            assertTrue(intent.getBooleanExtra(RemoteRequestActivity.EXTRA_REMOTE_CONTROL, false))
            assertEquals(1080, intent.getIntExtra(RemoteRequestActivity.EXTRA_RESOLUTION_HEIGHT, 0))
            assertEquals(60, intent.getIntExtra(RemoteRequestActivity.EXTRA_FRAMES_PER_SECOND, 0))
            // Remote requests are not marked as Quick Cast.
            assertFalse(intent.getBooleanExtra(RemoteRequestActivity.EXTRA_QUICK_CAST, true))
            // The next polls find the same request and leave it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            // No second start within 2 seconds is expected, so the helper's AssertionError is
            // required.
            assertThrows(AssertionError::class.java) { TestDevice.started(RemoteRequestActivity::class.java, 2_000) }
        } finally {
            // The fake backend is stopped even if an assertion fails.
            backend.stop()
        }
    }
}
