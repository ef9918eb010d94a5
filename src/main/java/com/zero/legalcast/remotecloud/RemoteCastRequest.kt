/*
 * Carries one incoming cast request: its id, who sent it, whether they asked for remote control,
 * and the stream quality they want.
 */
package com.zero.legalcast.remotecloud

import com.zero.legalcast.settings.CastQualitySettings

data class RemoteCastRequest(
    val id: String,
    val requesterId: String,
    val requesterUid: String,
    val requesterName: String,
    val remoteControlRequested: Boolean,
    val qualitySettings: CastQualitySettings
)
