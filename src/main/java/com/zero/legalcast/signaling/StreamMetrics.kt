/*
 * Stream statistics snapshot; defaults describe an idle stream, with latency null rather than
 * zero.
 */
package com.zero.legalcast.signaling

data class StreamMetrics(
    val latencyMs: Int? = null,
    val fps: Int = 0,
    val bitrateMbps: Float = 0f,
    val profile: String = "Idle",
    val status: String = "Idle",
)
