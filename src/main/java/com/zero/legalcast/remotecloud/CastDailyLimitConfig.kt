package com.zero.legalcast.remotecloud

/**
 * Defaults match the limit fields of AppAvailability.
 */
internal data class CastDailyLimitConfig(
    val dailyLimitMinutes: Int = 0,
    val resetHours: Int = 24,
    val resetPopupEnabled: Boolean = false,
    val resetPopupTitle: String = "Zero",
    val resetPopupMessage: String = "",
    val resetPopupVersion: Int = 0,
)
