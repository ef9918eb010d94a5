/*
 * Checks that SettingsActivity stores what its controls set, by driving its scrolling Compose form
 * and reading the results back through CastPreferences, AppSecurity, SupabaseRemoteRegistry and
 * ZeroThemeController. The owner PIN and master password are configured before the activity
 * starts. The helpers scroll a node into view before touching it, because the form is longer than
 * the screen.
 */
package com.zero.legalcast.settings

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.security.AppSecurity
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.ui.ZeroThemeController
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The rule is declared after this property, so the PIN and master password are set before the
     * rule launches the activity.
     */
    private val security = AppSecurity(context).apply { configure("1234", "correct horse") }

    @get:Rule
    val compose = createAndroidComposeRule<SettingsActivity>()

    private val preferences = CastPreferences(context)

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun type(label: String, text: String) {
        scrollTo(label)
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    }

    private fun press(text: String) {
        // Scrolls to the clickable node with this text, not just any node that shows it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text) and hasClickAction())
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    // The switch on the label's row.
    private fun switchBeside(label: String) {
        scrollTo(label)
        // Uses the label's vertical centre in root coordinates.
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable())
        // Clicks the toggleable node whose centre is nearest that height; for example, a label at
        // y=300 picks a switch at y=302 over one at y=380.
        switches[switches.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - row) }.index].performClick()
    }

    @Test
    fun qualityChoicesAndSwitchesAreStored() {
        press("1440p")
        press("60 fps")
        // One click is expected to leave low latency off, so the switch starts on.
        switchBeside("Low latency")
        assertEquals(1440, preferences.resolutionHeight)
        assertEquals(60, preferences.framesPerSecond)
        assertFalse(preferences.lowLatencyEnabled)
    }

    @Test
    fun savedUidSuffixChangesTheShownUid() {
        type("UID suffix", "zero-desk_1")
        press("Save Remote UID")
        // The typed suffix is stored upper-cased and without its leading zero- part.
        assertEquals("DESK_1", preferences.remoteUidSuffix)
        scrollTo("ZERO-DESK_1")
        // The shown UID is the stored suffix with a ZERO- prefix.
        assertEquals("ZERO-DESK_1", SupabaseRemoteRegistry.uidForDevice(CastRuntime.localDeviceId, preferences.remoteUidSuffix))
    }

    @Test
    fun ownerPinChangesOnlyWithTheCurrentPin() {
        type("Current PIN", "9999")
        type("New PIN", "5678")
        press("Change PIN")
        // A wrong current PIN leaves the PIN unchanged and shows an error.
        scrollTo("Current PIN is incorrect.")
        compose.onNode(hasText("Current PIN") and hasSetTextAction()).performTextClearance()
        type("Current PIN", "1234")
        press("Change PIN")
        scrollTo("Owner PIN changed.")
        // After the change, only the new PIN verifies.
        assertTrue(security.verifyPin("5678") is AppSecurity.VerificationResult.Success)
        assertTrue(security.verifyPin("1234") is AppSecurity.VerificationResult.Invalid)
    }

    @Test
    fun masterPasswordChangesWithTheOwnerPin() {
        // Changing the master password requires the owner PIN, not the old password.
        type("Owner PIN", "1234")
        type("New master password", "battery staple")
        press("Change master password")
        scrollTo("Master password changed.")
        assertTrue(security.resetPin("battery staple", "4321"))
        assertFalse(security.resetPin("correct horse", "4321"))
    }

    @Test
    fun darkModeSwitchFlipsTheTheme() {
        // The starting state is read first, so the test holds whichever theme it begins in.
        val dark = ZeroThemeController.darkMode
        switchBeside("Dark mode")
        assertEquals(!dark, ZeroThemeController.darkMode)
        assertEquals(!dark, preferences.darkModeEnabled)
    }
}
