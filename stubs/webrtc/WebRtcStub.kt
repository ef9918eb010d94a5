/*
 * Stand-in for the org.webrtc classes of io.github.webrtc-sdk:android that the app calls, whose
 * native library does not load under Robolectric. It sits ahead of the real jar on the test and
 * run classpath and carries a session for real, as WebRTC does on a LAN: the offering side listens
 * on one port of all its addresses, and its offer and candidates name each of its interface
 * addresses, loopback last; the answering side connects to the first of them that answers, and
 * video frames (I420 planes, deflated) and data-channel messages cross that socket. No screen can
 * be captured here, so the screen capturer sends plain frames of one solid colour at the size and
 * rate asked for.
 */
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import kotlin.concurrent.thread

interface VideoEncoderFactory
interface VideoDecoderFactory
class SoftwareVideoEncoderFactory : VideoEncoderFactory
class SoftwareVideoDecoderFactory : VideoDecoderFactory
class MediaConstraints
class MediaStream
class RtpSender
class RtpReceiver(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

interface EglBase {
    interface Context

    val eglBaseContext: Context?

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            // The EGL context is always null here; the real EglBase.create sets up an EGL context
            // on the device.
            override val eglBaseContext: Context? = null
        }
    }
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoFrame(private val buffer: Buffer, private val rotation: Int, private val timestampNs: Long) {
    fun getBuffer() = buffer
    fun getRotation() = rotation
    fun getTimestampNs() = timestampNs

    interface Buffer {
        fun getWidth(): Int
        fun getHeight(): Int
        fun toI420(): I420Buffer?
        fun release()
    }

    interface I420Buffer : Buffer {
        fun getDataY(): ByteBuffer
        fun getDataU(): ByteBuffer
        fun getDataV(): ByteBuffer
        fun getStrideY(): Int
        fun getStrideU(): Int
        fun getStrideV(): Int
    }
}

/**
 * Tightly packed planes: strides equal to the plane widths.
 */
class JavaI420Buffer private constructor(private val width: Int, private val height: Int, val planes: ByteArray) : VideoFrame.I420Buffer {
    private val chromaWidth = (width + 1) / 2
    private val chromaSize = chromaWidth * ((height + 1) / 2)

    override fun getWidth() = width
    override fun getHeight() = height
    override fun toI420() = this
    /**
     * Release does nothing: the real JavaI420Buffer is reference counted and frees its memory when
     * the count reaches zero.
     */
    override fun release() {}
    override fun getDataY(): ByteBuffer = ByteBuffer.wrap(planes, 0, width * height).slice()
    override fun getDataU(): ByteBuffer = ByteBuffer.wrap(planes, width * height, chromaSize).slice()
    override fun getDataV(): ByteBuffer = ByteBuffer.wrap(planes, width * height + chromaSize, chromaSize).slice()
    override fun getStrideY() = width
    override fun getStrideU() = chromaWidth
    override fun getStrideV() = chromaWidth

    companion object {
        @JvmStatic
        fun allocate(width: Int, height: Int): JavaI420Buffer =
            JavaI420Buffer(width, height, ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)))
    }
}

open class MediaStreamTrack(private val id: String) {
    fun id() = id
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    internal val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }
}

class VideoSource internal constructor() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()

    fun getCapturerObserver() = object : CapturerObserver {
        override fun onFrameCaptured(frame: VideoFrame) = tracks.forEach { track -> track.sinks.forEach { it.onFrame(frame) } }
    }
}

/**
 * Sends frames of one solid colour at the capture size and rate; no screen is read.
 */
class ScreenCapturerAndroid(permissionData: Intent, callback: MediaProjection.Callback) {
    private var observer: CapturerObserver? = null
    @Volatile private var format = Triple(0, 0, 0)
    @Volatile private var capturing = false

    fun initialize(helper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    fun startCapture(width: Int, height: Int, framesPerSecond: Int) {
        format = Triple(width, height, framesPerSecond)
        capturing = true
        thread(name = "stub-screen-capture", isDaemon = true) {
            while (capturing) {
                val (frameWidth, frameHeight, rate) = format
                observer?.onFrameCaptured(VideoFrame(solidFrame(frameWidth, frameHeight), 0, System.nanoTime()))
                Thread.sleep(1000L / rate.coerceAtLeast(1))
            }
        }
    }

    fun changeCaptureFormat(width: Int, height: Int, framesPerSecond: Int) {
        format = Triple(width, height, framesPerSecond)
    }

    fun stopCapture() {
        capturing = false
    }

    fun dispose() {
        capturing = false
    }

    private fun solidFrame(width: Int, height: Int): JavaI420Buffer {
        val buffer = JavaI420Buffer.allocate(width, height)
        // Teal (0, 150, 136) in BT.601 limited range.
        buffer.planes.fill(105.toByte(), 0, width * height)
        buffer.planes.fill(144.toByte(), width * height, buffer.planes.size)
        buffer.planes.fill(63.toByte(), width * height + (buffer.planes.size - width * height) / 2, buffer.planes.size)
        return buffer
    }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class DataChannel internal constructor(private val label: String, private val link: PeerConnection) {
    @Volatile internal var open = false
    @Volatile internal var observer: Observer? = null

    fun label() = label

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    /**
     * Only CONNECTING and OPEN are ever reported; a channel never reaches CLOSING or CLOSED here,
     * not even after its PeerConnection is closed.
     */
    fun state(): State = if (open) State.OPEN else State.CONNECTING

    fun send(buffer: Buffer): Boolean {
        if (!open) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        return link.write(PeerConnection.DATA) { out ->
            out.writeUTF(label)
            out.writeBoolean(buffer.binary)
            out.writeInt(bytes.size)
            out.write(bytes)
        }
    }

    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    private val signaling = Executors.newSingleThreadExecutor()
    private val localTracks = CopyOnWriteArrayList<VideoTrack>()
    private val channels = CopyOnWriteArrayList<DataChannel>()
    private var listening: ServerSocket? = null
    private var remotePort = 0
    private var remoteAddresses = emptyList<String>()
    @Volatile private var socket: Socket? = null
    @Volatile private var output: DataOutputStream? = null
    @Volatile private var closed = false

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        localTracks += track as VideoTrack
        return RtpSender()
    }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label, this).also { channels += it }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = onSignaling {
        val server = ServerSocket(0, 1).also { listening = it }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(server.localPort, candidates(server.localPort))))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) = onSignaling {
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(remotePort)))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = onSignaling {
        val candidates = if (description.type == SessionDescription.Type.OFFER) {
            thread(name = "stub-webrtc-accept", isDaemon = true) { runCatching { connected(listening!!.accept()) } }
            candidates(listening!!.localPort)
        } else {
            thread(name = "stub-webrtc-connect", isDaemon = true) {
                val link = remoteAddresses.firstNotNullOfOrNull { address ->
                    runCatching { Socket().apply { connect(InetSocketAddress(address, remotePort), CONNECT_TIMEOUT_MS) } }.getOrNull()
                }
                if (link != null) connected(link) else state(PeerConnectionState.FAILED)
            }
            listOf("candidate:1 1 tcp 2122260223 127.0.0.1 $remotePort typ host")
        }
        sdpObserver.onSetSuccess()
        candidates.forEach { observer.onIceCandidate(IceCandidate("0", 0, it)) }
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = onSignaling {
        if (description.type == SessionDescription.Type.OFFER) {
            // Bad or foreign SDP still reports success, with port 0 and no addresses; WebRTC calls
            // onSetFailure for a description it cannot parse.
            remotePort = Regex("m=video (\\d+)").find(description.description)?.groupValues?.get(1)?.toInt() ?: 0
            remoteAddresses = Regex("a=candidate:\\S+ 1 tcp \\d+ (\\S+) ").findAll(description.description).map { it.groupValues[1] }.toList()
        }
        sdpObserver.onSetSuccess()
    }

    /**
     * The candidate is ignored and true is returned: the answering side takes addresses only from
     * candidate lines in the offer, not from trickled candidates.
     */
    fun addIceCandidate(candidate: IceCandidate) = true

    fun close() {
        closed = true
        localTracks.forEach { track -> track.sinks.removeAll { it is LinkSink } }
        runCatching { listening?.close() }
        runCatching { socket?.close() }
        signaling.shutdown()
    }

    // Callbacks come from one signaling thread, as in WebRTC; a closed connection takes no more.
    private fun onSignaling(task: () -> Unit) {
        if (!closed) runCatching { signaling.execute(task) }
    }

    private fun sdp(port: Int, candidates: List<String> = emptyList()) =
        "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nm=video $port TCP/ZERO 96\r\n" + candidates.joinToString("") { "a=$it\r\n" }

    // A host candidate for each address of each interface that is up, loopback last.
    private fun candidates(port: Int) = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp }
        .flatMap { it.inetAddresses.toList() }
        .sortedBy { it.isLoopbackAddress }
        .mapIndexed { index, address -> "candidate:${index + 1} 1 tcp 2122260223 ${address.hostAddress} $port typ host" }

    private fun connected(link: Socket) {
        if (closed) return link.close()
        socket = link
        output = DataOutputStream(link.getOutputStream().buffered())
        // The state goes straight to CONNECTED with no CONNECTING step, unlike WebRTC.
        state(PeerConnectionState.CONNECTED)
        localTracks.forEach { track ->
            write(TRACK) { it.writeUTF(track.id()) }
            track.addSink(LinkSink())
        }
        channels.forEach { channel ->
            write(CHANNEL) { it.writeUTF(channel.label()) }
            channel.open = true
            channel.observer?.onStateChange()
        }
        thread(name = "stub-webrtc-read", isDaemon = true) { read(DataInputStream(link.getInputStream().buffered())) }
    }

    private fun read(input: DataInputStream) {
        val remoteTracks = mutableListOf<VideoTrack>()
        try {
            while (true) {
                when (input.readByte()) {
                    TRACK -> VideoTrack(input.readUTF()).also { track ->
                        remoteTracks += track
                        // Remote tracks arrive with an empty stream array, whatever stream ids the
                        // sender passed to addTrack.
                        observer.onAddTrack(RtpReceiver(track), arrayOf())
                    }
                    CHANNEL -> DataChannel(input.readUTF(), this).also { channel ->
                        channel.open = true
                        channels += channel
                        observer.onDataChannel(channel)
                    }
                    FRAME -> {
                        val width = input.readInt()
                        val height = input.readInt()
                        val packed = ByteArray(input.readInt()).also { input.readFully(it) }
                        val buffer = JavaI420Buffer.allocate(width, height)
                        DataInputStream(InflaterInputStream(packed.inputStream())).use { it.readFully(buffer.planes) }
                        val frame = VideoFrame(buffer, 0, System.nanoTime())
                        remoteTracks.forEach { track -> track.sinks.forEach { it.onFrame(frame) } }
                    }
                    DATA -> {
                        val channel = channels.firstOrNull { it.label() == input.readUTF() }
                        val binary = input.readBoolean()
                        val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
                        channel?.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))
                    }
                }
            }
        } catch (_: Exception) {
            // EOFException or a closed socket: the other end is gone.
        }
        if (!closed) state(PeerConnectionState.DISCONNECTED)
    }

    internal fun write(type: Byte, body: (DataOutputStream) -> Unit): Boolean {
        val out = output ?: return false
        return runCatching {
            synchronized(out) {
                out.writeByte(type.toInt())
                body(out)
                out.flush()
            }
        }.isSuccess
    }

    private fun state(state: PeerConnectionState) {
        if (!closed) observer.onConnectionChange(state)
    }

    private inner class LinkSink : VideoSink {
        override fun onFrame(frame: VideoFrame) {
            val buffer = frame.getBuffer().toI420() as JavaI420Buffer
            val packed = ByteArrayOutputStream().also { bytes -> DeflaterOutputStream(bytes).use { it.write(buffer.planes) } }.toByteArray()
            write(FRAME) { out ->
                out.writeInt(buffer.getWidth())
                out.writeInt(buffer.getHeight())
                out.writeInt(packed.size)
                out.write(packed)
            }
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>)
    class IceServer
    enum class PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE }
    enum class IceConnectionState { NEW }
    enum class IceGatheringState { NEW }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onDataChannel(dataChannel: DataChannel)
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    internal companion object {
        const val TRACK: Byte = 1
        const val CHANNEL: Byte = 2
        const val FRAME: Byte = 3
        const val DATA: Byte = 4
        const val CONNECT_TIMEOUT_MS = 2000
    }
}

class PeerConnectionFactory private constructor() {
    /**
     * The configuration and its ICE servers are ignored; connections go straight over TCP to the
     * host addresses in the offer.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id).also { source.tracks += it }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * Codec factories are ignored: frames cross as deflated raw I420 planes rather than
         * encoded video.
         */
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /**
         * Initialization does nothing here; the real call loads and sets up the native library.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}
