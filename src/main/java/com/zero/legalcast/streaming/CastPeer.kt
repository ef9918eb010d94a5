package com.zero.legalcast.streaming

import android.content.Context
import com.zero.legalcast.signaling.CastSignalingMessage
import java.nio.ByteBuffer
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack

/**
 * One WebRTC link of a cast session, on either end. The caster offers the screen track and the
 * control data channel; the viewer answers. Offer, answer and candidates leave through sendSignal,
 * over the LAN link or the backend, and come back through handle.
 */
class CastPeer(
    context: Context,
    private val sessionId: String,
    private val sendSignal: (CastSignalingMessage) -> Unit,
    private val onState: (PeerConnection.PeerConnectionState) -> Unit,
    private val onControl: (JSONObject) -> Unit,
    private val onChannelOpen: () -> Unit = {},
    private val onFrame: (VideoFrame) -> Unit = {}
) : PeerConnection.Observer {
    // With no ICE servers, only the devices' own addresses are offered as candidates.
    private val connection = factory(context).createPeerConnection(
        PeerConnection.RTCConfiguration(emptyList()),
        this
    ) ?: throw IllegalStateException("WebRTC is not available.")
    private var channel: DataChannel? = null

    @Volatile
    var state = PeerConnection.PeerConnectionState.NEW
        private set

    // DISCONNECTED counts as ended too, and later states are then ignored.
    val ended: Boolean
        get() = state == PeerConnection.PeerConnectionState.CLOSED ||
            state == PeerConnection.PeerConnectionState.FAILED ||
            state == PeerConnection.PeerConnectionState.DISCONNECTED

    fun offer(track: VideoTrack) {
        connection.addTrack(track, listOf("screen"))
        // Created before the offer so the channel is part of it; the viewer receives it through
        // onDataChannel.
        watch(connection.createDataChannel("control", DataChannel.Init()))
        // The offer is sent as soon as it is created, without waiting for setLocalDescription to
        // finish.
        connection.createOffer(sdpObserver { offer ->
            connection.setLocalDescription(sdpObserver(), offer)
            sendSignal(CastSignalingMessage.WebRtcOffer(sessionId, offer.description))
        }, MediaConstraints())
    }

    fun handle(message: CastSignalingMessage) {
        when (message) {
            is CastSignalingMessage.WebRtcOffer -> connection.setRemoteDescription(
                sdpObserver(onSet = {
                    connection.createAnswer(sdpObserver { answer ->
                        connection.setLocalDescription(sdpObserver(), answer)
                        sendSignal(CastSignalingMessage.WebRtcAnswer(sessionId, answer.description))
                    }, MediaConstraints())
                }),
                SessionDescription(SessionDescription.Type.OFFER, message.sdp)
            )
            is CastSignalingMessage.WebRtcAnswer -> connection.setRemoteDescription(
                sdpObserver(),
                SessionDescription(SessionDescription.Type.ANSWER, message.sdp)
            )
            is CastSignalingMessage.IceCandidate ->
                connection.addIceCandidate(IceCandidate(message.sdpMid, message.sdpMLineIndex, message.candidate))
            else -> Unit
        }
    }

    /**
     * False while the control channel is not open yet.
     */
    fun send(message: JSONObject): Boolean {
        // False when there is no channel or it is not open yet.
        val open = channel?.takeIf { it.state() == DataChannel.State.OPEN } ?: return false
        // Sent as a UTF-8 text message, not binary.
        return open.send(DataChannel.Buffer(ByteBuffer.wrap(message.toString().toByteArray(Charsets.UTF_8)), false))
    }

    fun close() {
        connection.close()
        // Reported here so onState sees CLOSED; a second close reports nothing.
        onConnectionChange(PeerConnection.PeerConnectionState.CLOSED)
    }

    private fun watch(dataChannel: DataChannel) {
        channel = dataChannel
        dataChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                if (dataChannel.state() == DataChannel.State.OPEN) onChannelOpen()
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies the remaining bytes out of the callback's buffer.
                val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                // Messages that are not JSON objects are dropped.
                runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()?.let(onControl)
            }
        })
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        sendSignal(CastSignalingMessage.IceCandidate(sessionId, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
    }

    // The viewer end gets the caster's channel here.
    override fun onDataChannel(dataChannel: DataChannel) = watch(dataChannel)

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        (receiver.track() as? VideoTrack)?.addSink { frame -> onFrame(frame) }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        // Reported once: a closed link stays closed.
        if (ended || state == newState) return
        state = newState
        onState(newState)
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
    override fun onAddStream(stream: MediaStream) {}
    override fun onRemoveStream(stream: MediaStream) {}
    override fun onRenegotiationNeeded() {}

    companion object {
        /**
         * One factory per process, shared by every peer; initialize runs only with the first.
         */
        private var factory: PeerConnectionFactory? = null

        @Synchronized
        fun factory(context: Context): PeerConnectionFactory = factory ?: run {
            // Initialization must come before the builder is used.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
            )
            // Software codecs only, so no hardware codec is required.
            PeerConnectionFactory.builder()
                .setVideoEncoderFactory(SoftwareVideoEncoderFactory())
                .setVideoDecoderFactory(SoftwareVideoDecoderFactory())
                .createPeerConnectionFactory()
        }.also { factory = it }

        private fun sdpObserver(
            onSet: () -> Unit = {},
            onCreate: (SessionDescription) -> Unit = {}
        ) = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) = onCreate(description)
            override fun onSetSuccess() = onSet()
            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {}
        }
    }
}
