/*
 * Value holding a signal id, a type string and a JSON payload.
 */
package com.zero.legalcast.remotecloud

import org.json.JSONObject

data class WebRtcSignal(
    val id: String,
    val type: String,
    val payload: JSONObject
)
