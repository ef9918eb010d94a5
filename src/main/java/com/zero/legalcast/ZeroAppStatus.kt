/*
 * Holds one process-wide snapshot of remotely set switches, popup text, default stream quality and
 * usage limits. Each field is marked @Volatile and has a private setter, so other threads see the
 * latest write while only update can change values. update overwrites every field in one call.
 * Blank strings fall back to default text, and numbers are clamped into fixed ranges before they
 * are stored.
 */
package com.zero.legalcast

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object ZeroAppStatus {
    @Volatile
    var enabled: Boolean = true
        private set

    @Volatile
    var message: String = "Zero is available."
        private set

    @Volatile
    var popupEnabled: Boolean = false
        private set

    @Volatile
    var popupTitle: String = "Zero"
        private set

    @Volatile
    var popupMessage: String = ""
        private set

    /**
     * Stored exactly as passed to update, negative values included, unlike limitResetPopupVersion.
     */
    @Volatile
    var popupVersion: Int = 0
        private set

    @Volatile
    var updateRequired: Boolean = false
        private set

    @Volatile
    var updateUrl: String = ""
        private set

    @Volatile
    var remoteCastEnabled: Boolean = true
        private set

    @Volatile
    var lanCastEnabled: Boolean = true
        private set

    @Volatile
    var audioCastEnabled: Boolean = true
        private set

    @Volatile
    var remoteControlFeatureEnabled: Boolean = true
        private set

    @Volatile
    var defaultAdaptiveQuality: Boolean = false
        private set

    @Volatile
    var defaultResolutionHeight: Int = 720
        private set

    @Volatile
    var defaultFramesPerSecond: Int = 30
        private set

    /**
     * Starts at 0, and update never stores a negative value here or in dailyLimitMinutes.
     */
    @Volatile
    var sessionLimitMinutes: Int = 0
        private set

    @Volatile
    var dailyLimitMinutes: Int = 0
        private set

    @Volatile
    var dailyLimitResetHours: Int = 24
        private set

    @Volatile
    var limitResetPopupEnabled: Boolean = false
        private set

    @Volatile
    var limitResetPopupTitle: String = "Zero"
        private set

    @Volatile
    var limitResetPopupMessage: String = ""
        private set

    @Volatile
    var limitResetPopupVersion: Int = 0
        private set

    /**
     * Every parameter except enabled and message has a default. A caller that leaves one out
     * therefore resets that field to its default rather than keeping the current value.
     */
    fun update(
        enabled: Boolean,
        message: String,
        popupEnabled: Boolean = false,
        popupTitle: String = "Zero",
        popupMessage: String = "",
        popupVersion: Int = 0,
        updateRequired: Boolean = false,
        updateUrl: String = "",
        remoteCastEnabled: Boolean = true,
        lanCastEnabled: Boolean = true,
        audioCastEnabled: Boolean = true,
        remoteControlFeatureEnabled: Boolean = true,
        defaultAdaptiveQuality: Boolean = false,
        defaultResolutionHeight: Int = 720,
        defaultFramesPerSecond: Int = 30,
        sessionLimitMinutes: Int = 0,
        dailyLimitMinutes: Int = 0,
        dailyLimitResetHours: Int = 24,
        limitResetPopupEnabled: Boolean = false,
        limitResetPopupTitle: String = "Zero",
        limitResetPopupMessage: String = "",
        limitResetPopupVersion: Int = 0
    ) {
        this.enabled = enabled
        // A blank message is replaced by text that matches enabled. For example, enabled=false
        // with "  " stores the unavailable wording.
        this.message = message.ifBlank {
            if (enabled) "Zero is available." else "Zero is temporarily unavailable."
        }
        this.popupEnabled = popupEnabled
        this.popupTitle = popupTitle.ifBlank { "Zero" }
        // Unlike the title, the popup message is stored as given, even when blank.
        this.popupMessage = popupMessage
        this.popupVersion = popupVersion
        this.updateRequired = updateRequired
        this.updateUrl = updateUrl
        this.remoteCastEnabled = remoteCastEnabled
        this.lanCastEnabled = lanCastEnabled
        this.audioCastEnabled = audioCastEnabled
        this.remoteControlFeatureEnabled = remoteControlFeatureEnabled
        this.defaultAdaptiveQuality = defaultAdaptiveQuality
        // Clamped to 720..2160, so 480 becomes 720 and 4320 becomes 2160.
        this.defaultResolutionHeight = defaultResolutionHeight.coerceIn(720, 2160)
        // Clamped to 15..60, so 10 becomes 15 and 120 becomes 60.
        this.defaultFramesPerSecond = defaultFramesPerSecond.coerceIn(15, 60)
        this.sessionLimitMinutes = sessionLimitMinutes.coerceAtLeast(0)
        this.dailyLimitMinutes = dailyLimitMinutes.coerceAtLeast(0)
        // The reset interval is at least one hour, so 0 or -5 is stored as 1.
        this.dailyLimitResetHours = dailyLimitResetHours.coerceAtLeast(1)
        this.limitResetPopupEnabled = limitResetPopupEnabled
        this.limitResetPopupTitle = limitResetPopupTitle.ifBlank { "Zero" }
        this.limitResetPopupMessage = limitResetPopupMessage
        // Negative versions become 0, so the stored value is never below 0.
        this.limitResetPopupVersion = limitResetPopupVersion.coerceAtLeast(0)
    }
}
