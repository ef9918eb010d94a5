/*
 * Robolectric UI test of MainActivity's home screen. Unlock state, one stored trusted device and
 * the remote-control preference are seeded at construction, before the rule launches the activity.
 * The test then scrolls to each section and injects a nearby device through TestDevice. It taps
 * that device and reads the cast request that arrives on a local socket. Finally it forgets the
 * trusted device and checks that the screen, CastRuntime and the stored preference agree.
 */
package com.zero.legalcast

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.security.AppLockSession
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.CastRuntime
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    init {
        // As LockActivity leaves it after the right PIN; a trusted requester and remote control
        // switched off in Settings.
        AppLockSession.unlocked = true
        val trusted = JSONArray().put(JSONObject().put("id", "phone-b").put("name", "Phone B").put("trustedAt", 1L))
        // commit() writes synchronously, so the list is on disk before the activity reads it; the
        // last assertion reads the same file and key.
        context.getSharedPreferences("cast_runtime", Context.MODE_PRIVATE).edit().putString("trusted_devices", trusted.toString()).commit()
        CastPreferences(context).remoteControlEnabled = false
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeListsNearbyDevicesCastsToThemAndForgetsTrustedOnes() {
        listOf("Zero Cast", "Nearby devices", "Connect to remote device", "Trusted devices", "Keep Alive").forEach {
            // performScrollToNode fails when no matching node exists, so each heading is proven
            // present in the scrollable column.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
        // Port 0 takes any free port, and a backlog of 1 is enough for the single connection the
        // tap makes; the socket plays Phone C.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { receiver ->
            TestDevice.reportNearby(CastDevice("phone-c", "Phone C", "127.0.0.1", receiver.localPort, false))
            // Discovery reaches the UI asynchronously, so the test polls up to 5 s for the name.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Phone C")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("1 nearby device.").assertExists()
            compose.onNodeWithText("Phone C").performClick()
            // Only one line is read from the first connection, so the request must be a single
            // newline-terminated JSON object.
            val request = receiver.accept().use { JSONObject(it.getInputStream().bufferedReader().readLine()) }
            assertEquals("CastRequest", request.getString("kind"))
            // False because remote control was switched off before launch.
            assertFalse(request.getBoolean("remoteControlRequested"))
        }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Phone B"))
        // Phone B is the only trusted device, so the one clickable Forget belongs to it.
        compose.onNode(hasText("Forget") and hasClickAction()).performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("Phone B")).fetchSemanticsNodes().size)
        assertEquals(emptySet<String>(), CastRuntime.trustedDeviceIds())
        // Forgetting rewrites the stored list as an empty JSON array rather than removing the key.
        assertEquals("[]", context.getSharedPreferences("cast_runtime", Context.MODE_PRIVATE).getString("trusted_devices", null))
    }
}
