/*
 * Tests how SupabaseRemoteRegistry turns server replies into user messages and derives a device
 * UID, and how ZeroAppStatus clamps server settings. friendlyError and cleanUserMessage are
 * private, so they are called through reflection on the SupabaseRemoteRegistry object instance.
 */
package com.zero.legalcast.remotecloud

import com.zero.legalcast.ZeroAppStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistryRulesTest {
    /**
     * Int::class.java is the primitive int class, which matches the JVM signature of a Kotlin Int
     * parameter.
     */
    private fun friendlyError(status: Int, body: String) = SupabaseRemoteRegistry::class.java
        .getDeclaredMethod("friendlyError", Int::class.java, String::class.java)
        .apply { isAccessible = true }
        .invoke(SupabaseRemoteRegistry, status, body) as String

    /**
     * The message is wrapped in an exception; technical or missing messages give way to the
     * fallback, and plain ones pass through unchanged.
     */
    private fun cleanUserMessage(message: String?) = SupabaseRemoteRegistry::class.java
        .getDeclaredMethod("cleanUserMessage", Throwable::class.java, String::class.java)
        .apply { isAccessible = true }
        .invoke(SupabaseRemoteRegistry, IllegalStateException(message), "Fallback.") as String

    @Test
    fun serverErrorsBecomeMessagesForPeople() {
        // The status is weighed with the body: the unique-index name under 404 does not mean a
        // duplicate UID.
        assertEquals("Remote connection is not ready yet.", friendlyError(404, "zero_devices_uid_unique_idx"))
        assertEquals("This UID is already in use on another device.", friendlyError(409, "violates \"zero_devices_uid_unique_idx\""))
        // A 409 naming a duplicate uid key gives the same message as the index violation.
        assertEquals("This UID is already in use on another device.", friendlyError(409, "Duplicate key (uid)"))
        assertEquals("Remote access is not ready yet.", friendlyError(403, "new row violates row-level security policy"))
        assertEquals("Remote access is not ready yet.", friendlyError(400, "relation zero_remote_trusts"))
        assertEquals("Remote session needs an update.", friendlyError(400, "zero_remote_sessions_status_check"))
        assertEquals("Remote access denied.", friendlyError(401, "Invalid API key"))
        assertEquals("Remote connection error. Try again.", friendlyError(500, "boom"))
        assertEquals("Fallback.", cleanUserMessage("HTTP 500 from table zero_devices"))
        assertEquals("Fallback.", cleanUserMessage(null))
        assertEquals("Enter a UID to search.", cleanUserMessage("Enter a UID to search."))
    }

    @Test
    fun uidTakesACleanSuffixOrTheDeviceId() {
        // Upper-cased, with characters other than letters, digits, dash and underscore dropped; an
        // existing ZERO- prefix is not doubled.
        assertEquals("ZERO-DESK_1-A", SupabaseRemoteRegistry.uidForDevice("device", "zero-desk_1-a!"))
        // The part after the prefix is cut to 24 characters.
        assertEquals("ZERO-" + "A".repeat(24), SupabaseRemoteRegistry.uidForDevice("device", "a".repeat(30)))
        // A blank suffix falls back to the device id: 3f2a9c1b-7d4e-11ee loses its dashes, keeps
        // the first 10 characters and is upper-cased.
        assertEquals("ZERO-3F2A9C1B7D", SupabaseRemoteRegistry.uidForDevice("3f2a9c1b-7d4e-11ee", " "))
    }

    @Test
    fun appStatusKeepsServerValuesInRange() {
        // A blank message falls back to a default for the enabled state; clamps traced: 480 rises
        // to 720, 120 fps falls to 60, -5 minutes to 0, 0 hours to 1, version -1 to 0.
        ZeroAppStatus.update(false, "", defaultResolutionHeight = 480, defaultFramesPerSecond = 120, sessionLimitMinutes = -5, dailyLimitResetHours = 0, limitResetPopupVersion = -1)
        assertEquals("Zero is temporarily unavailable.", ZeroAppStatus.message)
        assertEquals(720, ZeroAppStatus.defaultResolutionHeight)
        assertEquals(60, ZeroAppStatus.defaultFramesPerSecond)
        assertEquals(0, ZeroAppStatus.sessionLimitMinutes)
        assertEquals(1, ZeroAppStatus.dailyLimitResetHours)
        assertEquals(0, ZeroAppStatus.limitResetPopupVersion)
        // At the upper ends, 4320 caps at 2160, and 0 fps rises to 15.
        ZeroAppStatus.update(true, "", defaultResolutionHeight = 4320, defaultFramesPerSecond = 0)
        assertEquals("Zero is available.", ZeroAppStatus.message)
        assertEquals(2160, ZeroAppStatus.defaultResolutionHeight)
        assertEquals(15, ZeroAppStatus.defaultFramesPerSecond)
    }
}
