/*
 * Record of a trusted device: its id, display name and trust time.
 */
package com.zero.legalcast.signaling

data class TrustedDevice(
    val id: String,
    val name: String,
    val trustedAt: Long,
)
