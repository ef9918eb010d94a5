/*
 * Holds a per-session cast time limit in minutes, which defaults to zero.
 */
package com.zero.legalcast.remotecloud

internal data class CastSessionLimitConfig(
    val sessionLimitMinutes: Int = 0
)
