/*
 * Unit-checks AppSecurity's PIN and master-password rules and CastPreferences' clamping of quality
 * settings, running under Robolectric against the real application context. AppSecurity is built
 * once per test instance and is configured or left unconfigured inside each test, so the expected
 * attempt counts depend on the order of calls within a test.
 */
package com.zero.legalcast.security

import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.settings.CastPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSecurityTest {
    private val security = AppSecurity(ApplicationProvider.getApplicationContext())

    @Test
    fun fifthWrongPinOrMasterPasswordLocksEvenTheRightOnes() {
        // Four wrong PINs count down the attempts left from 4 to 1, and the fifth failure returns
        // a 30-second lockout.
        security.configure("1234", "correct horse")
        (4 downTo 1).forEach { left -> assertEquals(AppSecurity.VerificationResult.Invalid(left), security.verifyPin("0000")) }
        assertEquals(AppSecurity.VerificationResult.Locked(30_000L), security.verifyPin("0000"))
        // While locked, the correct PIN and the correct master password are both refused.
        assertTrue(security.verifyPin("1234") is AppSecurity.VerificationResult.Locked)
        assertFalse(security.resetPin("correct horse", "5678"))
        // Wrong master passwords count toward the same lockout.
        security.configure("1234", "correct horse")
        // Four failed resets followed by one wrong PIN make five failures, so the expected result
        // is again the 30-second lock.
        repeat(4) { assertFalse(security.resetPin("wrong horse", "5678")) }
        assertEquals(AppSecurity.VerificationResult.Locked(30_000L), security.verifyPin("0000"))
    }

    @Test
    fun unconfiguredSecurityAcceptsNothing() {
        assertFalse(security.isConfigured())
        // With nothing configured, even an empty PIN is rejected, and it is counted as a failure:
        // 4 attempts remain.
        assertEquals(AppSecurity.VerificationResult.Invalid(4), security.verifyPin(""))
        assertFalse(security.changePin("", "1234"))
        assertFalse(security.resetPin("", "1234"))
    }

    @Test
    fun castPreferencesKeepQualityInRange() {
        val preferences = CastPreferences(ApplicationProvider.getApplicationContext())
        // Out-of-range values are clamped on write: 480 rises to 720 and 24 fps to 30, while 4320
        // drops to 2160 and 120 fps to 60.
        preferences.resolutionHeight = 480
        preferences.framesPerSecond = 24
        assertEquals(720, preferences.resolutionHeight)
        assertEquals(30, preferences.framesPerSecond)
        preferences.resolutionHeight = 4320
        preferences.framesPerSecond = 120
        assertEquals(2160, preferences.resolutionHeight)
        assertEquals(60, preferences.framesPerSecond)
        // Turning adaptive quality off makes low latency read back as off.
        preferences.adaptiveQualityEnabled = false
        assertFalse(preferences.lowLatencyEnabled)
    }
}
