/*
 * Carries real cast sessions end to end under Robolectric: MainActivity requests a cast, the
 * listener and ScreenShareService share the screen, and CastViewerActivity shows the frames.
 * castOverLan brings up a LAN session by creating each service and activity from the intent the
 * app asked to start, and the remote test does the same through a fake backend. Each test stores
 * the viewer and sharing controllers, which endSession tears down after the test. frameOf waits
 * for a frame of the expected capture size while stepping the paused Compose clock, and the tests
 * use it to check the resolution in use, tap mapping and shutdown.
 */
package com.zero.legalcast.streaming

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import android.graphics.RectF
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.MainActivity
import com.zero.legalcast.TestDevice
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.remotecloud.RemoteRequestActivity
import com.zero.legalcast.remotecloud.RemoteWebRtcRuntime
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.security.AppLockSession
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.settings.CastQualitySettings
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.viewer.CastViewerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * A LAN cast carried end to end in one process: MainActivity requests, the listener's end shares.
 */
@RunWith(RobolectricTestRunner::class)
class MediaCastTest {
    /**
     * The init block runs before the rule is created, so MainActivity starts unlocked.
     */
    init {
        AppLockSession.unlocked = true
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These controllers are set by castOverLan or the remote test and are shut down in endSession.
     */
    private lateinit var viewer: ActivityController<CastViewerActivity>
    private lateinit var sharing: ServiceController<ScreenShareService>

    private fun castOverLan() {
        Robolectric.buildService(QuickCastListenerService::class.java).create()
        // The loopback address on the signaling port routes the request to this process's
        // listener.
        TestDevice.reportNearby(CastDevice("receiver", "Receiver", "127.0.0.1", CastRuntime.signalingPort, false))
        compose.waitForIdle()
        compose.onNodeWithText("Receiver").performClick()
        val consent = Robolectric.buildActivity(CastRequestActivity::class.java, TestDevice.started(CastRequestActivity::class.java)).setup().get()
        compose.onNodeWithText("Allow full-screen sharing").performClick()
        TestDevice.grantCapture(consent)
        // Started as Android starts what the app asked for.
        sharing = Robolectric.buildService(ScreenShareService::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1)
        viewer = Robolectric.buildActivity(CastViewerActivity::class.java, TestDevice.started(CastViewerActivity::class.java)).setup()
        // Frames change the screen all the time: time moves only when the test moves it.
        compose.mainClock.autoAdvance = false
    }

    @After
    fun endSession() {
        // The viewer is destroyed only if the test has not already closed it.
        if (!viewer.get().isDestroyed) viewer.pause().stop().destroy()
        sharing.destroy()
        // What the ended session still posted runs before the next test's looper starts afresh.
        Thread.sleep(200)
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun frameOf(resolutionHeight: Int) {
        // The expected size is computed by captureSize from the height at 30 fps, with the
        // adaptive flag false.
        val (width, height) = ScreenShareService.captureSize(application, CastQualitySettings(false, resolutionHeight, 30))
        compose.waitUntil(15_000) {
            // Each check moves the paused clock 500 ms, so frames keep arriving; 15 seconds of
            // waiting allows many such steps.
            compose.mainClock.advanceTimeBy(500)
            CastRuntime.latestViewerFrame.let { it?.width == width && it.height == height }
        }
    }

    @Test
    fun acceptedLanCastShowsFramesOfTheRequestedSize() {
        castOverLan()
        // 720 is the height the session starts at with default preferences.
        frameOf(720)
        compose.onNodeWithContentDescription("Live cast screen").assertExists()
        assertEquals("Live", CastRuntime.viewerConnectionStatus)
    }

    @Test
    fun viewerQualityChangesTheCaptureSize() {
        castOverLan()
        frameOf(720)
        // A preference change during the session is expected to change the size of later frames.
        CastPreferences(application).resolutionHeight = 1080
        frameOf(1080)
    }

    @Test
    fun tapOnTheViewerIsPerformedOnTheCasterScreen() {
        val control = Robolectric.buildService(RemoteControlAccessibilityService::class.java).create().get()
        // onServiceConnected is invoked through reflection so the accessibility service is ready
        // before the cast begins.
        RemoteControlAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(control)
        castOverLan()
        frameOf(720)
        // Tapping the centre of the fitted frame maps to the middle of the caster's screen.
        compose.onNodeWithContentDescription("Live cast screen").performTouchInput { click(center) }
        compose.waitUntil(10_000) { shadowOf(control).gesturesDispatched.isNotEmpty() }
        val bounds = RectF().also { shadowOf(control).gesturesDispatched.single().description().getStroke(0).path.computeBounds(it, true) }
        val metrics = application.resources.displayMetrics
        // For example, a 1080-pixel-wide display expects the gesture centred at x=540, within 2
        // pixels.
        assertEquals(metrics.widthPixels / 2f, bounds.centerX(), 2f)
        assertEquals(metrics.heightPixels / 2f, bounds.centerY(), 2f)
    }

    @Test
    fun remoteCastThroughTheBackendShowsFrames() {
        val backend = TestDevice.backend()
        try {
            // The viewer may wait up to 30 seconds for the backend to create the session.
            RemoteWebRtcRuntime.sessionWaitMs = 30_000L
            // This device saved itself as a remote receiver: its own listener takes the request.
            backend.table("zero_remote_trusts") += JSONObject().put("requester_id", CastRuntime.localDeviceId)
                .put("target_device_id", CastRuntime.localDeviceId).put("target_name", "Caster phone")
                .put("target_uid", SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId))
            compose.onNodeWithText("Refresh remote devices").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Caster phone") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("Caster phone") and hasClickAction()).performClick()
            // The viewer is asked to start first and waits for the session to appear.
            val waiting = TestDevice.started(CastViewerActivity::class.java)
            Robolectric.buildService(QuickCastListenerService::class.java).create()
            // The listener's poll opens the consent screen for the remote request.
            val answer = Robolectric.buildActivity(RemoteRequestActivity::class.java, TestDevice.started(RemoteRequestActivity::class.java)).setup()
            TestDevice.grantCapture(answer.get())
            sharing = Robolectric.buildService(ScreenShareService::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1)
            viewer = Robolectric.buildActivity(CastViewerActivity::class.java, waiting).setup()
            compose.mainClock.autoAdvance = false
            frameOf(720)
            // The backend's only session row must reach live status.
            compose.waitUntil(10_000) { backend.table("zero_remote_sessions").single().getString("status") == "live" }
        } finally {
            backend.stop()
        }
    }

    @Test
    fun closingTheViewerEndsTheSessionOnBothEnds() {
        castOverLan()
        frameOf(720)
        // Closing the viewer must stop the sharing service and set the ended status.
        viewer.pause().stop().destroy()
        var stopped: Intent? = null
        compose.waitUntil(10_000) { shadowOf(application).nextStoppedService.also { stopped = it } != null }
        assertEquals(ScreenShareService::class.java.name, stopped?.component?.className)
        assertEquals("Cast ended.", CastRuntime.viewerConnectionStatus)
    }
}
