/*
 * Value naming a session by its id and two device ids.
 */
package com.zero.legalcast.remotecloud

data class RemoteSession(
    val id: String,
    val viewerDeviceId: String,
    val casterDeviceId: String
)
