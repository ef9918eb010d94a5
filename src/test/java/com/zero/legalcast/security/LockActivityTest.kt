/*
 * Drives LockActivity's Compose screens under Robolectric through first-time setup, unlocking, PIN
 * reset and lockout, and checks which activity it starts next. Each test clears
 * AppLockSession.unlocked before launching, so the lock screen is what appears. The last test
 * drives MainActivity's lifecycle by hand to check when returning to it sends the user back to the
 * lock screen.
 */
package com.zero.legalcast.security

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.MainActivity
import com.zero.legalcast.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val security = AppSecurity(application)

    /**
     * The flag is cleared before launch so the lock screen does not treat the session as already
     * unlocked.
     */
    private fun launch() {
        AppLockSession.unlocked = false
        ActivityScenario.launch(LockActivity::class.java)
    }

    /**
     * Returns the class name of the next activity the app asked Robolectric to start, or null if
     * there is none; each call consumes that entry.
     */
    private fun startedActivity() = shadowOf(application).nextStartedActivity?.component?.className

    @Test
    fun firstStartCreatesPinAndMasterPasswordThenOpensHome() {
        launch()
        // With no PIN configured, the setup form is shown instead of the unlock form.
        compose.onNodeWithText("Secure Zero").assertExists()
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Confirm PIN").performTextInput("1234")
        compose.onNodeWithText("Master password").performTextInput("correct horse")
        compose.onNodeWithText("Create secure owner access").performClick()
        assertEquals(MainActivity::class.java.name, startedActivity())
        assertTrue(security.isConfigured())
    }

    @Test
    fun wrongPinTellsAttemptsLeftAndRightPinOpensHome() {
        security.configure("1234", "correct horse")
        launch()
        compose.onNodeWithText("Owner PIN").performTextInput("9999")
        compose.onNodeWithText("Unlock").performClick()
        // One wrong PIN leaves four of the five attempts, and no activity is started.
        compose.onNodeWithText("Incorrect PIN. 4 attempts remaining.").assertExists()
        assertNull(startedActivity())
        compose.onNodeWithText("Owner PIN").performTextClearance()
        compose.onNodeWithText("Owner PIN").performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        assertEquals(MainActivity::class.java.name, startedActivity())
    }

    @Test
    fun masterPasswordResetsThePin() {
        security.configure("1234", "correct horse")
        launch()
        compose.onNodeWithText("Reset PIN with master password").performClick()
        compose.onNodeWithText("Master password").performTextInput("wrong horse")
        compose.onNodeWithText("New PIN").performTextInput("5678")
        // Requiring a click action picks the button out of the other nodes that show the same
        // text.
        compose.onNode(hasText("Reset PIN") and hasClickAction()).performClick()
        compose.onNodeWithText("Incorrect master password.").assertExists()
        compose.onNodeWithText("Master password").performTextClearance()
        compose.onNodeWithText("Master password").performTextInput("correct horse")
        compose.onNode(hasText("Reset PIN") and hasClickAction()).performClick()
        compose.onNodeWithText("PIN reset. Unlock with your new PIN.").assertExists()
        compose.onNodeWithText("Unlock").performClick()
        assertEquals(MainActivity::class.java.name, startedActivity())
    }

    @Test
    fun duringTheLockoutTheResetFormShowsTheLockoutNotAWrongPassword() {
        security.configure("1234", "correct horse")
        launch()
        compose.onNodeWithText("Owner PIN").performTextInput("9999")
        // The field keeps 9999, so five clicks use up all five attempts and trigger the lockout.
        repeat(5) { compose.onNodeWithText("Unlock").performClick() }
        compose.onNodeWithText("Reset PIN with master password").performClick()
        compose.onNodeWithText("Master password").performTextInput("correct horse")
        compose.onNodeWithText("New PIN").performTextInput("5678")
        compose.onNode(hasText("Reset PIN") and hasClickAction()).performClick()
        // Compose moves the clock, so the seconds left are not fixed.
        compose.onNodeWithText("Too many attempts. Try again in ", substring = true).assertExists()
        // While locked, a correct master password shows the lockout message rather than a
        // wrong-password error.
        compose.onNodeWithText("Incorrect master password.").assertDoesNotExist()
    }

    @Test
    fun leavingTheAppLocksTheHomeScreenOnReturnButItsOwnSettingsDoNot() {
        AppLockSession.unlocked = true
        // Home is paused before Settings comes up, as Android pauses the old activity before
        // starting the new one.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        // Settings in front and back again, in Android's order.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        home.stop()
        // Earlier start requests are cleared so that only what happens on return is checked.
        shadowOf(application).clearNextStartedActivities()
        // Home is resumed before Settings is destroyed, matching the back-navigation order, and no
        // lock is expected for this in-app round trip.
        home.restart().start().resume()
        settings.pause().stop().destroy()
        assertNull(startedActivity())
        assertFalse(home.get().isFinishing)
        // Home, then back from recents.
        home.pause().stop().restart()
        assertEquals(LockActivity::class.java.name, startedActivity())
        assertTrue(home.get().isFinishing)
    }
}
