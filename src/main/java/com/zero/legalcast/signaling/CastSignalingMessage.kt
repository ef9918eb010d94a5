/*
 * Sealed set of signaling messages, so a when over them can be exhaustive: cast request and
 * response, WebRTC offer and answer SDP, and ICE candidates, each keyed by sessionId.
 */
package com.zero.legalcast.signaling

sealed interface CastSignalingMessage {
    data class CastRequest(
        val sessionId: String,
        val requesterName: String,
        val remoteControlRequested: Boolean,
    ) : CastSignalingMessage

    data class CastResponse(
        val sessionId: String,
        val accepted: Boolean,
        val remoteControlAllowed: Boolean,
    ) : CastSignalingMessage

    data class WebRtcOffer(
        val sessionId: String,
        val sdp: String,
    ) : CastSignalingMessage

    data class WebRtcAnswer(
        val sessionId: String,
        val sdp: String,
    ) : CastSignalingMessage

    /**
     * sdpMid and sdpMLineIndex are the WebRTC fields naming the candidate's media section.
     */
    data class IceCandidate(
        val sessionId: String,
        val candidate: String,
        val sdpMid: String,
        val sdpMLineIndex: Int,
    ) : CastSignalingMessage
}
