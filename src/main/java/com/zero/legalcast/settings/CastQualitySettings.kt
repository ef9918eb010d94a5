/*
 * Immutable snapshot of adaptive quality, resolution height and frame rate.
 */
package com.zero.legalcast.settings

data class CastQualitySettings(
    val adaptiveQualityEnabled: Boolean,
    val resolutionHeight: Int,
    val framesPerSecond: Int
)
