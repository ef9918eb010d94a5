package com.zero.legalcast.signaling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zero.legalcast.consent.CastRequestActivity
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.discovery.LanDiscoveryManager
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.settings.CastQualitySettings
import com.zero.legalcast.streaming.CastPeer
import com.zero.legalcast.streaming.ScreenShareService
import com.zero.legalcast.viewer.CastViewerActivity
import com.zero.legalcast.viewer.frameBitmap
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The process-wide casting state: this device's id, its trusted requesters, nearby discovery, the
 * LAN signaling of both ends (one JSON message per line over TCP) and the viewer's live frame.
 */
object CastRuntime {
    /**
     * Changing these names orphans the stored device id and trusted list.
     */
    private const val PREFS = "cast_runtime"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_TRUSTED = "trusted_devices"

    /**
     * Identity of the application context marks whether start has run.
     */
    private var appContext: Context? = null
    private var discovery: LanDiscoveryManager? = null
    private var server: ServerSocket? = null
    /**
     * These are written on network and WebRTC threads and read on others.
     */
    @Volatile private var activeRequest: ActiveRequest? = null
    @Volatile private var viewerPeer: CastPeer? = null
    @Volatile private var viewerWanted = false
    @Volatile private var viewerRemoteControlAllowed = false
    /**
     * Reset per viewer session, so the first quality of a session is always sent.
     */
    private var lastSentQuality: CastQualitySettings? = null

    var localDeviceId: String = ""
        private set

    val trustedDevices = mutableStateListOf<TrustedDevice>()

    /**
     * Used until setRequestedQualitySettings is called: not adaptive, 720p, 30 fps.
     */
    var requestedQualitySettings = CastQualitySettings(false, 720, 30)
        private set

    /**
     * Compose state, so the viewer recomposes on each new frame.
     */
    var latestViewerFrame by mutableStateOf<Bitmap?>(null)
        private set

    var viewerConnectionStatus by mutableStateOf("Waiting for the cast...")
        internal set

    /**
     * Loads this device's id and trusted list once per application; calling it again is harmless.
     */
    @Synchronized
    fun start(context: Context) {
        val application = context.applicationContext
        // A repeat call with the same application returns here; a different context drops
        // discovery and the listener.
        if (appContext === application) return
        appContext = application
        discovery = null
        server?.close()
        server = null
        val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Generated once and persisted, so the id stays stable across launches and trust entries
        // keep matching.
        localDeviceId = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
        // A missing key reads as an empty list.
        val stored = JSONArray(prefs.getString(KEY_TRUSTED, "[]"))
        trustedDevices.clear()
        for (index in 0 until stored.length()) {
            val item = stored.getJSONObject(index)
            trustedDevices += TrustedDevice(item.getString("id"), item.getString("name"), item.getLong("trustedAt"))
        }
    }

    fun trustedDeviceIds(): Set<String> = trustedDevices.map { it.id }.toSet()

    fun forgetTrustedDevice(id: String) {
        trustedDevices.removeAll { it.id == id }
        saveTrusted()
    }

    private fun trust(id: String, name: String) {
        // Remove first, so each id appears once and re-trusting refreshes trustedAt and moves it
        // to the end.
        trustedDevices.removeAll { it.id == id }
        trustedDevices += TrustedDevice(id, name, System.currentTimeMillis())
        saveTrusted()
    }

    private fun saveTrusted() {
        val stored = JSONArray()
        trustedDevices.forEach {
            stored.put(JSONObject().put("id", it.id).put("name", it.name).put("trustedAt", it.trustedAt))
        }
        context().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TRUSTED, stored.toString()).apply()
        // The advertised trust hashes follow the list.
        advertise()
    }

    fun startDiscovery(onFound: (CastDevice) -> Unit, onLost: (String) -> Unit) {
        discovery().startDiscovery(localDeviceId, onFound, onLost)
    }

    /**
     * Created lazily under the object lock; start clears it so the next call builds one for the
     * new context.
     */
    internal fun discovery(): LanDiscoveryManager = synchronized(this) {
        discovery ?: LanDiscoveryManager(context()).also { discovery = it }
    }

    /**
     * Throws until start has been called.
     */
    private fun context(): Context = appContext ?: throw IllegalStateException("CastRuntime is not started.")

    // Receiving end

    /**
     * Listens for LAN cast requests on a free port and advertises it.
     */
    fun startReceiving(context: Context) {
        start(context)
        // Under the lock only one listener is ever opened; a second call returns from
        // startReceiving. Port 0 lets the system choose a free port.
        val listening = synchronized(this) {
            if (server != null) return
            ServerSocket(0).also { server = it }
        }
        // Called after the server is set, since advertise needs its port.
        advertise()
        thread(name = "zero-cast-listener", isDaemon = true) {
            while (!listening.isClosed) {
                // accept throws once the socket is closed, which ends the loop.
                val socket = runCatching { listening.accept() }.getOrNull() ?: break
                // One thread per connection, so a requester waiting for an answer doesn't block
                // others.
                thread(name = "zero-cast-requester", isDaemon = true) { serveRequester(LanLink(socket)) }
            }
        }
    }

    /**
     * 0 while not listening.
     */
    internal val signalingPort: Int
        get() = server?.localPort ?: 0

    private fun advertise() {
        // Nothing is advertised until a listener exists.
        val port = server?.localPort ?: return
        discovery().startAdvertising(localDeviceId, SupabaseRemoteRegistry.deviceName(), port, trustedDeviceIds())
    }

    private fun serveRequester(link: LanLink) {
        // The first message must be a cast request; anything else drops the connection.
        val request = link.read() as? CastSignalingMessage.CastRequest ?: return link.close()
        val active = ActiveRequest(link, link.peerId, request)
        // A newer request replaces this one; the older connection keeps its own thread.
        activeRequest = active
        val context = context()
        context.startActivity(
            Intent(context, CastRequestActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(CastRequestActivity.EXTRA_REQUESTER_ID, active.requesterId)
                .putExtra(CastRequestActivity.EXTRA_REQUESTER_NAME, request.requesterName)
                .putExtra(CastRequestActivity.EXTRA_REMOTE_CONTROL_REQUESTED, request.remoteControlRequested)
                .putExtra(CastRequestActivity.EXTRA_QUICK_CAST, active.requesterId in trustedDeviceIds())
        )
        // The rest of the session comes over the same connection, until either end closes it.
        while (true) {
            val message = link.read() ?: break
            // Messages before acceptance, when no peer exists yet, are dropped.
            active.peer?.handle(message)
        }
        active.peer?.close()
        // Cleared only if no newer request has replaced it.
        if (activeRequest === active) activeRequest = null
    }

    fun respondToActiveRequest(accepted: Boolean) {
        val active = activeRequest ?: return
        val request = active.request
        val response = CastSignalingMessage.CastResponse(
            request.sessionId,
            accepted,
            request.remoteControlRequested && CastPreferences(context()).remoteControlEnabled
        )
        // Accepting trusts the requester and re-advertises; the request stays active until its
        // connection closes. Declining clears it at once.
        if (accepted) trust(active.requesterId, request.requesterName) else activeRequest = null
        // Socket writes stay off the caller's thread.
        thread(name = "zero-cast-response") {
            active.link.send(response)
            if (!accepted) return@thread active.link.close()
            // The answer goes first, so the viewer reads it before the offer.
            val peer = ScreenShareService.share(context(), request.sessionId, response.remoteControlAllowed, active.link::send) {}
            active.peer = peer
            ScreenShareService.stream(peer)
        }
    }

    fun hasActiveProjection(): Boolean = ScreenShareService.active

    fun setRequestedQualitySettings(quality: CastQualitySettings) {
        requestedQualitySettings = quality
    }

    // Requesting end

    fun requestCast(device: CastDevice, remoteControlRequested: Boolean, onResult: (String) -> Unit) {
        // The whole exchange runs on its own thread; onResult is called from it.
        thread(name = "zero-cast-request") {
            val sessionId = UUID.randomUUID().toString()
            val link = runCatching {
                // Connecting gives up after 5 seconds.
                LanLink(Socket().apply { connect(InetSocketAddress(device.address, device.port), 5_000) })
            }.getOrNull()
            // A failed connect and a failed first write give the same message.
            if (link == null || !link.send(CastSignalingMessage.CastRequest(sessionId, SupabaseRemoteRegistry.deviceName(), remoteControlRequested))) {
                onResult("${device.name} is not reachable.")
                return@thread
            }
            onResult("Request sent to ${device.name}. Waiting for an answer...")
            // A closed connection, or any message other than a response, reads as null.
            val response = link.read() as? CastSignalingMessage.CastResponse
            if (response?.accepted != true) {
                link.close()
                onResult(if (response == null) "${device.name} is not reachable." else "${device.name} declined the request.")
                return@thread
            }
            onResult("${device.name} accepted. Opening the viewer...")
            showViewer("Connecting to ${device.name}...")
            // Ending the peer closes the link, which ends the read loop below.
            val peer = openViewer(sessionId, response.remoteControlAllowed, link::send) { link.close() }
            while (true) {
                val message = link.read() ?: break
                peer.handle(message)
            }
            peer.close()
        }
    }

    /**
     * Opens the viewer with a status line until the session's frames arrive.
     */
    internal fun showViewer(status: String) {
        // Set before the activity starts so viewerOpen is true at once; the old frame is cleared
        // so a previous session's image is not shown.
        viewerWanted = true
        latestViewerFrame = null
        viewerConnectionStatus = status
        val context = context()
        context.startActivity(Intent(context, CastViewerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    internal val viewerOpen: Boolean
        get() = viewerWanted

    /**
     * The viewer's end of a session; onEnd runs once when it closes, from either end.
     */
    internal fun openViewer(
        sessionId: String,
        remoteControlAllowed: Boolean,
        sendSignal: (CastSignalingMessage) -> Unit,
        onEnd: () -> Unit
    ): CastPeer {
        // Per-session values, reset before the new peer exists.
        viewerRemoteControlAllowed = remoteControlAllowed
        lastSentQuality = null
        // lateinit lets the callbacks refer to the peer they belong to.
        lateinit var peer: CastPeer
        peer = CastPeer(
            context(),
            sessionId,
            sendSignal,
            onState = { state ->
                if (peer.ended) {
                    onEnd()
                    // Only the peer held in viewerPeer clears the shared viewer state.
                    if (viewerPeer === peer) {
                        viewerPeer = null
                        latestViewerFrame = null
                        viewerConnectionStatus = "Cast ended."
                    }
                } else if (state == org.webrtc.PeerConnection.PeerConnectionState.CONNECTED) {
                    viewerConnectionStatus = "Live"
                }
            },
            onControl = { message ->
                if (message.optString("type") == "control") viewerRemoteControlAllowed = message.optBoolean("allowed")
            },
            onFrame = { frame -> if (viewerPeer === peer) frameBitmap(frame)?.let { latestViewerFrame = it } }
        )
        // Closing the previous peer runs its onEnd.
        viewerPeer?.close()
        viewerPeer = peer
        return peer
    }

    fun sendViewerQualitySettings(activity: Activity) {
        val peer = viewerPeer ?: return
        val quality = CastPreferences(activity).qualitySettings()
        // lastSentQuality changes only when sending succeeds, so a send before the channel opens
        // is retried on the next call.
        if (quality == lastSentQuality) return
        val message = JSONObject()
            .put("type", "quality")
            .put("adaptive", quality.adaptiveQualityEnabled)
            .put("resolution", quality.resolutionHeight)
            .put("fps", quality.framesPerSecond)
        if (peer.send(message)) lastSentQuality = quality
    }

    /**
     * A tap or drag in coordinates relative to the frame, sent only when the caster allowed remote
     * control.
     */
    internal fun sendViewerGesture(x: Float, y: Float, endX: Float, endY: Float, durationMs: Long) {
        // This flag follows the caster's control messages during the session.
        if (!viewerRemoteControlAllowed) return
        viewerPeer?.send(
            JSONObject()
                .put("type", "gesture")
                .put("x", x.toDouble())
                .put("y", y.toDouble())
                .put("endX", endX.toDouble())
                .put("endY", endY.toDouble())
                .put("durationMs", durationMs)
        )
    }

    fun markViewerActivityStarted() {
        viewerWanted = true
    }

    /**
     * Closing the viewer ends its session on both ends.
     */
    fun markViewerActivityStopped() {
        viewerWanted = false
        viewerPeer?.close()
    }

    // Messages

    internal fun encode(message: CastSignalingMessage): JSONObject = when (message) {
        is CastSignalingMessage.CastRequest -> JSONObject()
            .put("kind", "CastRequest")
            .put("sessionId", message.sessionId)
            .put("requesterName", message.requesterName)
            .put("remoteControlRequested", message.remoteControlRequested)
        is CastSignalingMessage.CastResponse -> JSONObject()
            .put("kind", "CastResponse")
            .put("sessionId", message.sessionId)
            .put("accepted", message.accepted)
            .put("remoteControlAllowed", message.remoteControlAllowed)
        is CastSignalingMessage.WebRtcOffer -> JSONObject()
            .put("kind", "WebRtcOffer")
            .put("sessionId", message.sessionId)
            .put("sdp", message.sdp)
        is CastSignalingMessage.WebRtcAnswer -> JSONObject()
            .put("kind", "WebRtcAnswer")
            .put("sessionId", message.sessionId)
            .put("sdp", message.sdp)
        is CastSignalingMessage.IceCandidate -> JSONObject()
            .put("kind", "IceCandidate")
            .put("sessionId", message.sessionId)
            .put("candidate", message.candidate)
            .put("sdpMid", message.sdpMid)
            .put("sdpMLineIndex", message.sdpMLineIndex)
    }

    internal fun decode(json: JSONObject): CastSignalingMessage? {
        val sessionId = json.optString("sessionId")
        // An unknown kind gives null, which LanLink.read skips.
        return when (json.optString("kind")) {
            "CastRequest" -> CastSignalingMessage.CastRequest(
                sessionId,
                json.optString("requesterName", "Another device"),
                json.optBoolean("remoteControlRequested")
            )
            "CastResponse" -> CastSignalingMessage.CastResponse(
                sessionId,
                json.optBoolean("accepted"),
                json.optBoolean("remoteControlAllowed")
            )
            "WebRtcOffer" -> CastSignalingMessage.WebRtcOffer(sessionId, json.optString("sdp"))
            "WebRtcAnswer" -> CastSignalingMessage.WebRtcAnswer(sessionId, json.optString("sdp"))
            "IceCandidate" -> CastSignalingMessage.IceCandidate(
                sessionId,
                json.optString("candidate"),
                json.optString("sdpMid"),
                json.optInt("sdpMLineIndex")
            )
            else -> null
        }
    }

    private class ActiveRequest(
        val link: LanLink,
        val requesterId: String,
        val request: CastSignalingMessage.CastRequest
    ) {
        /**
         * Written on the response thread, read on the connection's reading thread.
         */
        @Volatile
        var peer: CastPeer? = null
    }

    /**
     * One TCP connection of the LAN protocol: each line a message with its sender's id and name.
     */
    private class LanLink(private val socket: Socket) {
        private val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
        private val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
        var peerId = ""
            private set

        fun read(): CastSignalingMessage? {
            while (true) {
                // A read error or the end of the stream ends the session.
                val line = runCatching { reader.readLine() }.getOrNull() ?: return null
                // Lines that are not JSON are skipped.
                val json = runCatching { JSONObject(line) }.getOrNull() ?: continue
                // Taken from every parsed line, including ones later skipped; empty when the
                // sender gave none.
                peerId = json.optString("deviceId")
                return decode(json) ?: continue
            }
        }

        /**
         * Several threads send on one link; the lock keeps each message on its own line.
         */
        @Synchronized
        fun send(message: CastSignalingMessage): Boolean = runCatching {
            writer.write(
                encode(message)
                    .put("deviceId", localDeviceId)
                    .put("deviceName", SupabaseRemoteRegistry.deviceName())
                    .toString()
            )
            writer.newLine()
            // Flushed per message, so each line leaves at once.
            writer.flush()
        }.isSuccess

        fun close() {
            runCatching { socket.close() }
        }
    }
}
