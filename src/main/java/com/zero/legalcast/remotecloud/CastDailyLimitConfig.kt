package com.zero.legalcast.remotecloud

/**
 * Private to this file, so only code here can construct it; defaults match the limit fields of
 * AppAvailability.
 */
private data class CastDailyLimitConfig(
    val dailyLimitMinutes: Int = 0,
    val resetHours: Int = 24,
    val resetPopupEnabled: Boolean = false,
    val resetPopupTitle: String = "Zero",
    val resetPopupMessage: String = "",
    val resetPopupVersion: Int = 0,
)
