/*
 * Checks CastUsageLimits.ensureWindow against the stored window_start. The first call opens a
 * window and returns false. It returns true only once the window is at least the given hours old,
 * and it restarts the window when it does.
 */
package com.zero.legalcast.limits

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastUsageLimitsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("cast_usage_limits", Context.MODE_PRIVATE)

    @Test
    fun windowResetsOnlyAfterItsHoursAndThenStartsAgain() {
        assertFalse(CastUsageLimits.ensureWindow(context, 24))
        val started = prefs.getLong("window_start", 0L)
        assertTrue(started > 0L)
        // 23 h back is still inside a 24 h window.
        prefs.edit().putLong("window_start", started - 23 * 3_600_000L).commit()
        assertFalse(CastUsageLimits.ensureWindow(context, 24))
        // Exactly 24 h back counts as expired.
        prefs.edit().putLong("window_start", started - 24 * 3_600_000L).commit()
        assertTrue(CastUsageLimits.ensureWindow(context, 24))
        // The reset started a new window, so the next call is false again.
        assertFalse(CastUsageLimits.ensureWindow(context, 24))
    }
}
