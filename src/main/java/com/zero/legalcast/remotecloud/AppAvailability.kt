/*
 * Holds one immutable set of app availability settings: an on/off switch with a message, an
 * announcement popup, update enforcement, toggles for each cast feature, default stream quality,
 * and usage limits with a reset popup.
 */
package com.zero.legalcast.remotecloud

/**
 * Only enabled and message have no defaults, so any other field left out of a constructor call
 * takes the value written beside it.
 */
data class AppAvailability(
    val enabled: Boolean,
    val message: String,
    val popupEnabled: Boolean = false,
    val popupTitle: String = "Zero",
    val popupMessage: String = "",
    val popupVersion: Int = 0,
    val forceUpdate: Boolean = false,
    val minimumVersionCode: Int = 1,
    val updateUrl: String = "",
    val websiteUrl: String = "",
    val remoteCastEnabled: Boolean = true,
    val lanCastEnabled: Boolean = true,
    val audioCastEnabled: Boolean = true,
    val remoteControlFeatureEnabled: Boolean = true,
    val defaultAdaptiveQuality: Boolean = false,
    val defaultResolutionHeight: Int = 720,
    val defaultFramesPerSecond: Int = 30,
    val sessionLimitMinutes: Int = 0,
    val dailyLimitMinutes: Int = 0,
    val dailyLimitResetHours: Int = 24,
    val limitResetPopupEnabled: Boolean = false,
    val limitResetPopupTitle: String = "Zero",
    val limitResetPopupMessage: String = "",
    val limitResetPopupVersion: Int = 0,
)
