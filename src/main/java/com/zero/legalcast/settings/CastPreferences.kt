/*
 * Persists casting and display options in a private SharedPreferences file. Each option is a
 * property whose getter reads the stored value or a default, and whose setter writes the new value
 * back straight away. Resolution height and frame rate are clamped when written. Setting adaptive
 * quality also overwrites the low-latency flag in the same edit. qualitySettings bundles three of
 * the values into one immutable snapshot.
 */
package com.zero.legalcast.settings

import android.content.Context
import android.content.SharedPreferences

class CastPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("cast_preferences", Context.MODE_PRIVATE)

    /**
     * The setter clamps the height to 720..2160, so setting 480 stores 720 and setting 4000 stores
     * 2160. commit writes synchronously before the setter returns.
     */
    var resolutionHeight: Int
        get() = prefs.getInt(KEY_RESOLUTION, 720)
        set(value) {
            prefs.edit().putInt(KEY_RESOLUTION, value.coerceIn(720, 2160)).commit()
        }

    /**
     * The setter clamps the rate to 30..60, so 24 is stored as 30 and 120 as 60.
     */
    var framesPerSecond: Int
        get() = prefs.getInt(KEY_FPS, 30)
        set(value) {
            prefs.edit().putInt(KEY_FPS, value.coerceIn(30, 60)).commit()
        }

    var remoteControlEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMOTE_CONTROL, true)
        set(value) {
            prefs.edit().putBoolean(KEY_REMOTE_CONTROL, value).commit()
        }

    /**
     * apply writes to disk in the background, but the getter sees the new value at once. The
     * adaptive quality setter also changes this flag.
     */
    var lowLatencyEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOW_LATENCY, true)
        set(value) {
            prefs.edit().putBoolean(KEY_LOW_LATENCY, value).apply()
        }

    var adaptiveQualityEnabled: Boolean
        get() = prefs.getBoolean(KEY_ADAPTIVE_QUALITY, false)
        set(value) {
            // Adaptive quality also switches low latency to the same state.
            prefs.edit()
                .putBoolean(KEY_ADAPTIVE_QUALITY, value)
                .putBoolean(KEY_LOW_LATENCY, value)
                .commit()
        }

    var networkPriorityEnabled: Boolean
        get() = prefs.getBoolean(KEY_NETWORK_PRIORITY, true)
        set(value) {
            prefs.edit().putBoolean(KEY_NETWORK_PRIORITY, value).apply()
        }

    var darkModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_DARK_MODE, true)
        set(value) {
            prefs.edit().putBoolean(KEY_DARK_MODE, value).apply()
        }

    /**
     * orEmpty turns a null result from getString into an empty string, so the getter never returns
     * null.
     */
    var remoteUidSuffix: String
        get() = prefs.getString(KEY_REMOTE_UID_SUFFIX, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_REMOTE_UID_SUFFIX, value).apply()
        }

    /**
     * Each property is read from preferences at call time, so the returned object does not follow
     * later changes.
     */
    fun qualitySettings(): CastQualitySettings {
        return CastQualitySettings(
            adaptiveQualityEnabled = adaptiveQualityEnabled,
            resolutionHeight = resolutionHeight,
            framesPerSecond = framesPerSecond
        )
    }

    companion object {
        private const val KEY_RESOLUTION = "resolution_height"
        private const val KEY_FPS = "frames_per_second"
        private const val KEY_REMOTE_CONTROL = "remote_control_enabled"
        private const val KEY_LOW_LATENCY = "low_latency_enabled"
        private const val KEY_ADAPTIVE_QUALITY = "adaptive_quality_enabled"
        private const val KEY_NETWORK_PRIORITY = "network_priority_enabled"
        private const val KEY_DARK_MODE = "dark_mode_enabled"
        private const val KEY_REMOTE_UID_SUFFIX = "remote_uid_suffix"
    }
}
