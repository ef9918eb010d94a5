/*
 * Value record of one device's identity, network endpoint and flags; data-class equality compares
 * all six fields.
 */
package com.zero.legalcast.discovery

data class CastDevice(
    val id: String,
    val name: String,
    val address: String,
    val port: Int,
    val canQuickCast: Boolean,
    val platform: String = "ANDROID"
)
