/*
 * End-to-end tests of MainActivity and RemoteRequestActivity against SupabaseStub, a local HTTP
 * backend whose tables the tests fill and read directly. Each test seeds rows, launches the home
 * screen with openHome and polls the compose tree with shows. shows pumps the main looper,
 * snapshot notifications and one frame per round, because the compose clock does not advance by
 * itself. Assertions read the UI and the stub's tables, so they check what the app sent as well as
 * what it showed. JUnit builds a new instance per test, so each test gets its own stub, stopped in
 * @After.
 */
package com.zero.legalcast.remotecloud

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.MainActivity
import com.zero.legalcast.TestDevice
import com.zero.legalcast.ZeroAppStatus
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.security.AppLockSession
import com.zero.legalcast.signaling.CastRuntime
import androidx.compose.runtime.snapshots.Snapshot
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainActivity against the backend stand-in, on a screen tall enough to show all of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class RemoteBackendTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Points the app at this stub through system properties before any activity runs.
     */
    private val backend = TestDevice.backend()
    private lateinit var home: ActivityScenario<MainActivity>

    init {
        // Started before any activity; localDeviceId and discovery used below come from it.
        CastRuntime.start(application)
        // What an earlier test's server said is forgotten, as in a new process.
        ZeroAppStatus.update(true, "")
        // Set on a shared object, so the value also holds for later tests in the same JVM.
        RemoteWebRtcRuntime.sessionWaitMs = 0L
        // Publishes the global state writes above to snapshot observers now, outside any
        // composition.
        Snapshot.sendApplyNotifications()
    }

    @After
    fun stopBackend() {
        // home is set only by openHome, and the receiving-end test never calls it, so the lateinit
        // must be checked first.
        if (::home.isInitialized) home.close()
        backend.stop()
    }

    private fun config(vararg fields: Pair<String, Any>) {
        // Builds the single global config row from name/value pairs.
        backend.table("zero_app_config") += JSONObject().put("id", "global").apply { fields.forEach { put(it.first, it.second) } }
    }

    private fun openHome() {
        // As after a correct PIN, so the app opens on the home screen.
        AppLockSession.unlocked = true
        home = ActivityScenario.launch(MainActivity::class.java)
        // The home screen refreshes every 10 s and overwrites its status lines: time moves only
        // when a test moves it.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Polls up to 10 s for results that arrive asynchronously; each round sleeps, runs main-looper
     * work, publishes snapshot changes and draws one frame.
     */
    private fun shows(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" is not shown" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
        }
    }

    private fun searchUid(uid: String) {
        // Skips typing for an empty uid so the empty-search message can be tested; typed text is
        // inserted into whatever the field already holds.
        if (uid.isNotEmpty()) compose.onNode(hasText("Remote UID") and hasSetTextAction()).performTextInput(uid)
        compose.onNodeWithText("Connect").performClick()
    }

    private fun publishOther() {
        // A row as another phone would publish it; the searches below use lower case and still
        // match it.
        backend.table("zero_devices") += JSONObject().put("device_id", "other").put("uid", "ZERO-OTHER1").put("device_name", "Other phone")
    }

    @Test
    fun disabledAppShowsTheServerMessageOnBothLinesAndRefusesCasts() {
        config("app_enabled" to false, "message" to "Down for maintenance.")
        openHome()
        shows("Service paused")
        // Expects the server message in exactly three places on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Down for maintenance.")).fetchSemanticsNodes().size == 3 }
        publishOther()
        searchUid("ZERO-OTHER1")
        compose.waitForIdle()
        // Search is refused while the app is disabled, so the published device never appears.
        assertEquals(0, compose.onAllNodes(hasText("Other phone")).fetchSemanticsNodes().size)
    }

    @Test
    fun serverPopupShowsOncePerVersion() {
        config("popup_enabled" to true, "popup_title" to "News", "popup_message" to "Version 2 is out.", "popup_version" to 1)
        openHome()
        shows("Version 2 is out.")
        compose.onNodeWithText("OK").performClick()
        // Moves past the 10 s refresh so the home screen reloads the config; the real sleep gives
        // the backend reply time to land before the next frame.
        compose.mainClock.advanceTimeBy(10_500)
        Thread.sleep(1_000)
        compose.mainClock.advanceTimeByFrame()
        // The same popup_version is not shown a second time.
        assertEquals(0, compose.onAllNodes(hasText("Version 2 is out.")).fetchSemanticsNodes().size)
    }

    @Test
    fun requiredUpdateOffersOnlyOpenAndCloseApp() {
        config("force_update" to true, "minimum_version_code" to 6, "update_url" to "https://zero.example/update")
        openHome()
        shows("Close app")
        shows("A newer version of Zero Cast is required to continue.")
        compose.onNodeWithText("Open").performClick()
        // Open starts an activity whose intent data is the server's update_url; Robolectric
        // records the intent rather than running it.
        assertEquals("https://zero.example/update", shadowOf(application).nextStartedActivity.dataString)
        // The required-update prompt is still shown after Open.
        shows("Close app")
        compose.onNodeWithText("Close app").performClick()
        // Close app finishes the activity.
        home.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun limitResetNoticeShowsOnceAfterTheWindowResetsAndClosesItself() {
        config("app_enabled" to true)
        backend.table("zero_cast_daily_limits") += JSONObject().put("id", "global").put("reset_hours", 1)
            .put("reset_popup_enabled", true).put("reset_popup_message", "Your daily time is back.").put("reset_popup_version", 2)
        // A window that started 2 h ago is older than the 1 h reset_hours, so opening the app
        // resets it.
        application.getSharedPreferences("cast_usage_limits", Context.MODE_PRIVATE).edit()
            .putLong("window_start", System.currentTimeMillis() - 2 * 3_600_000L).commit()
        openHome()
        shows("Your daily time is back.")
        // The notice closes itself within about 5 s of virtual time.
        compose.mainClock.advanceTimeBy(5_100)
        assertEquals(0, compose.onAllNodes(hasText("Your daily time is back.")).fetchSemanticsNodes().size)
        // The seen version is stored, so the notice for version 2 is not shown again.
        assertEquals(2, application.getSharedPreferences("cast_usage_limits", Context.MODE_PRIVATE).getInt("reset_popup_seen_version", 0))
    }

    @Test
    fun ownUidIsShownAndCopied() {
        openHome()
        val uid = SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId)
        compose.onNodeWithText("Your UID: $uid").assertExists()
        compose.onNodeWithText("Copy UID").performClick()
        shows("UID copied.")
        val clipboard = application.getSystemService(ClipboardManager::class.java)
        // The clip holds the bare UID, without the label text.
        assertEquals(uid, clipboard.primaryClip?.getItemAt(0)?.text)
    }

    @Test
    fun uidSearchFindsPublishedDevicesAndSaysWhenNotFoundOrEmpty() {
        publishOther()
        openHome()
        // An empty field gives a prompt instead of a search.
        searchUid("")
        shows("Enter a UID to search.")
        searchUid("zero-nobody")
        shows("No remote device found for this UID.")
        // The field now shows the query upper-cased, so it is found by that text and cleared
        // before the next query.
        compose.onNode(hasText("ZERO-NOBODY") and hasSetTextAction()).performTextClearance()
        searchUid("zero-other1")
        // Lower-case input still matches the stored ZERO-OTHER1.
        shows("Other phone found.")
        compose.onNode(hasText("Other phone") and hasClickAction()).assertExists()
    }

    @Test
    fun remoteCastRequestIsStoredAndASecondTapWaits() {
        publishOther()
        openHome()
        searchUid("zero-other1")
        shows("Other phone found.")
        compose.onNode(hasText("Other phone") and hasClickAction()).performClick()
        shows("Remote cast request sent to ZERO-OTHER1.")
        // single() also asserts that exactly one request row was written.
        val request = backend.table("zero_remote_requests").single()
        assertEquals("pending", request.getString("status"))
        assertEquals(CastRuntime.localDeviceId, request.getString("requester_id"))
        assertEquals("other", request.getString("target_device_id"))
        // With no config row seeded, resolution and frame rate come from the app's defaults.
        assertEquals(720, request.getInt("requested_resolution"))
        assertEquals(30, request.getInt("requested_fps"))
        // A second tap while the first request is pending adds no row.
        compose.onNode(hasText("Other phone") and hasClickAction()).performClick()
        shows("Already connecting to Other phone...")
        assertEquals(1, backend.table("zero_remote_requests").size)
    }

    @Test
    fun savedRemoteDevicesAreListedAndForgotten() {
        openHome()
        // Added after the screen opened, so it shows only after the manual refresh.
        backend.table("zero_remote_trusts") += JSONObject().put("requester_id", CastRuntime.localDeviceId)
            .put("target_device_id", "other").put("target_uid", "ZERO-OTHER1").put("target_name", "Other phone")
        compose.onNodeWithText("Refresh remote devices").performClick()
        shows("Other phone (ZERO-OTHER1)")
        compose.onNode(hasText("Forget") and hasClickAction()).performClick()
        shows("Remote Quick Cast access removed.")
        // Forget deletes the backend row as well as the listed entry.
        assertTrue(backend.table("zero_remote_trusts").isEmpty())
        assertEquals(0, compose.onAllNodes(hasText("Other phone (ZERO-OTHER1)")).fetchSemanticsNodes().size)
    }

    @Test
    fun requesterHidesItsPresenceAndTrustedNearbyDevicesGetQuickCast() {
        backend.table("zero_devices") += JSONObject().put("device_id", CastRuntime.localDeviceId).put("uid", "ZERO-ME")
        backend.table("zero_remote_trusts") += JSONObject().put("requester_id", CastRuntime.localDeviceId)
            .put("target_device_id", "other").put("target_uid", "ZERO-OTHER1").put("target_name", "Other phone")
        openHome()
        // Hiding presence shows in the stub as a null uid on this device's own row.
        compose.waitUntil(10_000) { backend.table("zero_devices").single().isNull("uid") }
        TestDevice.reportNearby(CastDevice("other", "Other phone", "192.0.2.10", 4040, false))
        // A trusted target that is also found nearby is labelled Quick Cast next to its address.
        shows("192.0.2.10 · Quick Cast")
    }

    @Test
    fun receivingEndPublishesItsUidAndAnswersRequests() {
        var message = ""
        // Success and failure callbacks both set message, so either outcome ends the wait.
        SupabaseRemoteRegistry.refreshPresence("phone-a", "SAME", emptySet(), { message = it }, { message = it })
        compose.waitUntil(10_000) { message.isNotEmpty() }
        assertEquals("Remote identity online. Your UID is ZERO-SAME.", message)
        message = ""
        // The same suffix from a second device id collides with the uid that phone-a already
        // holds.
        SupabaseRemoteRegistry.refreshPresence("phone-b", "SAME", emptySet(), { message = it }, { message = it })
        compose.waitUntil(10_000) { message.isNotEmpty() }
        assertEquals("This UID is already in use on another device.", message)

        backend.table("zero_remote_requests") += JSONObject().put("id", "request-1").put("requester_id", "phone-r")
            .put("requester_uid", "ZERO-R").put("requester_name", "Phone R").put("target_device_id", "phone-a").put("status", "pending")
            .put("created_at", "2999-01-01T00:00:00.000Z")
        var pending = emptyList<RemoteCastRequest>()
        SupabaseRemoteRegistry.fetchPendingRequests("phone-a", { pending = it }, {})
        compose.waitUntil(10_000) { pending.isNotEmpty() }
        // The activity gets the fetched request's fields as extras.
        val intent = Intent(application, RemoteRequestActivity::class.java)
            .putExtra(RemoteRequestActivity.EXTRA_REQUEST_ID, pending.single().id)
            .putExtra(RemoteRequestActivity.EXTRA_REQUESTER_ID, pending.single().requesterId)
            .putExtra(RemoteRequestActivity.EXTRA_REQUESTER_UID, pending.single().requesterUid)
            .putExtra(RemoteRequestActivity.EXTRA_REQUESTER_NAME, pending.single().requesterName)
        // setup() takes the activity through create, start and resume, so its compose content can
        // be clicked.
        val answer = Robolectric.buildActivity(RemoteRequestActivity::class.java, intent).setup()
        compose.onNodeWithText("Accept and choose screen").performClick()
        // Accepting writes a trust row and marks the request accepted.
        compose.waitUntil(10_000) { backend.table("zero_remote_trusts").isNotEmpty() }
        assertEquals("accepted", backend.table("zero_remote_requests").single().getString("status"))
        val trust = backend.table("zero_remote_trusts").single()
        assertEquals("phone-r", trust.getString("requester_id"))
        // The trust's target is this process's device id, not the phone-a named in the request.
        assertEquals(CastRuntime.localDeviceId, trust.getString("target_device_id"))
        // Tears the activity down so it does not outlive the test.
        answer.pause().stop().destroy()
    }
}
