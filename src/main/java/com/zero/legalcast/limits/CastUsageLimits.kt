package com.zero.legalcast.limits

import android.content.Context

/**
 * Keeps the start of the usage window and the last limit-reset notice shown, in SharedPreferences.
 */
object CastUsageLimits {
    private const val PREFS = "cast_usage_limits"
    private const val KEY_WINDOW_START = "window_start"
    private const val KEY_RESET_POPUP_SEEN = "reset_popup_seen_version"

    /**
     * Starts a window on the first call. Returns true only when resetHours have passed since the
     * window began, which starts a new one.
     */
    fun ensureWindow(context: Context, resetHours: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val windowStart = prefs.getLong(KEY_WINDOW_START, 0L)
        // Int times Long is Long, so there is no overflow. For example, a resetHours of 24 gives
        // 86,400,000 ms. With a resetHours of 0, every call after the first resets.
        val reset = windowStart > 0L && now - windowStart >= resetHours * 3_600_000L
        // The new window starts now, not at windowStart plus the period.
        if (windowStart == 0L || reset) prefs.edit().putLong(KEY_WINDOW_START, now).apply()
        return reset
    }

    /**
     * This is 0 until markResetPopupSeen was first called.
     */
    fun resetPopupSeenVersion(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_RESET_POPUP_SEEN, 0)

    fun markResetPopupSeen(context: Context, version: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_RESET_POPUP_SEEN, version).apply()
    }
}
