package com.zero.legalcast.remotecloud

import android.content.Context
import com.zero.legalcast.settings.CastPreferences
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.signaling.CastSignalingMessage
import com.zero.legalcast.streaming.CastPeer
import com.zero.legalcast.streaming.ScreenShareService
import kotlin.concurrent.thread
import org.webrtc.PeerConnection

/**
 * Remote casts through the backend: the caster creates the session for an accepted request, and
 * both ends exchange offer, answer and candidates as signals of that session.
 */
object RemoteWebRtcRuntime {
    /**
     * The same 500 ms interval is used for the session wait and for signal polling.
     */
    private const val POLL_MS = 500L

    /**
     * How long the viewer waits for the receiver to accept and start its session.
     */
    @Volatile
    internal var sessionWaitMs = 120_000L

    fun startViewer(context: Context, deviceId: String, requestId: String) {
        CastRuntime.start(context)
        // The viewer is shown first, because waitForSession polls only while it is open. Closing
        // it ends the wait.
        CastRuntime.showViewer("Waiting for the receiver to accept...")
        thread(name = "zero-remote-viewer") {
            val session = waitForSession(requestId)
            if (session == null) {
                // The message is set only if the user has not closed the viewer meanwhile.
                if (CastRuntime.viewerOpen) CastRuntime.viewerConnectionStatus = "The receiver did not start the cast in time."
                return@thread
            }
            val localId = CastRuntime.localDeviceId
            val peer = CastRuntime.openViewer(
                session.id,
                false,
                sendSignal = { message -> send(session.id, localId, deviceId, message) }
            ) {
                // When the viewer closes, the session is marked ended on its own thread. A failure
                // there is ignored.
                thread { runCatching { SupabaseRemoteRegistry.updateSessionStatus(session.id, "ended") } }
            }
            // The viewer takes offers and the caster takes answers. Candidates go to both.
            exchangeSignals(session.id, localId, peer, CastSignalingMessage.WebRtcOffer::class.java)
        }
    }

    /**
     * The session for a request once the caster created it, or null when the wait runs out or the
     * viewer was closed.
     */
    internal fun waitForSession(requestId: String): RemoteSession? {
        val deadline = System.currentTimeMillis() + sessionWaitMs
        while (CastRuntime.viewerOpen && System.currentTimeMillis() < deadline) {
            // A failed lookup counts as not found, and polling continues to the deadline.
            runCatching { SupabaseRemoteRegistry.findSessionForRequest(requestId) }.getOrNull()?.let { return it }
            Thread.sleep(POLL_MS)
        }
        return null
    }

    fun startCaster(context: Context, request: RemoteCastRequest, localUid: String) {
        val appContext = context.applicationContext
        thread(name = "zero-remote-caster") {
            // If the session cannot be created, the caster stops here with no message.
            val session = runCatching {
                SupabaseRemoteRegistry.createSessionForRequest(request, CastRuntime.localDeviceId, localUid)
            }.getOrNull() ?: return@thread
            // Remote control needs both the requester's ask and this device's setting.
            val allowed = request.remoteControlRequested && CastPreferences(appContext).remoteControlEnabled
            val peer = ScreenShareService.share(
                appContext,
                session.id,
                allowed,
                { message -> send(session.id, session.casterDeviceId, session.viewerDeviceId, message) }
            ) { state ->
                val status = when (state) {
                    PeerConnection.PeerConnectionState.CONNECTED -> "live"
                    PeerConnection.PeerConnectionState.CLOSED,
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.DISCONNECTED -> "ended"
                    else -> null
                }
                // Other states leave the stored status as it is. The update runs off this thread.
                if (status != null) thread { runCatching { SupabaseRemoteRegistry.updateSessionStatus(session.id, status) } }
            }
            // Streaming starts before the loop, so the peer can send its offer while signals are
            // polled.
            ScreenShareService.stream(peer)
            exchangeSignals(session.id, session.casterDeviceId, peer, CastSignalingMessage.WebRtcAnswer::class.java)
        }
    }

    private fun send(sessionId: String, senderId: String, targetId: String, message: CastSignalingMessage) {
        // The message is encoded on the caller's thread. Send failures are dropped.
        val payload = CastRuntime.encode(message)
        thread(name = "zero-remote-signal") {
            runCatching { SupabaseRemoteRegistry.sendSignal(sessionId, senderId, targetId, payload.getString("kind"), payload) }
        }
    }

    /**
     * Hands this end's signals to its peer until the link is up or over. Only the description this
     * end expects is taken, with candidates, so that two ends sharing one id (one process running
     * both) leave each other's description alone.
     */
    private fun exchangeSignals(
        sessionId: String,
        targetId: String,
        peer: CastPeer,
        description: Class<out CastSignalingMessage>
    ) {
        // The loop stops at CONNECTED, so later signals are not fetched.
        while (peer.state != PeerConnection.PeerConnectionState.CONNECTED && !peer.ended) {
            runCatching { SupabaseRemoteRegistry.fetchSignals(sessionId, targetId) }.getOrDefault(emptyList()).forEach { signal ->
                val message = CastRuntime.decode(signal.payload)
                if (description.isInstance(message) || message is CastSignalingMessage.IceCandidate) {
                    // The signal is marked consumed before handling, so one that fails to handle
                    // is not fetched again. Signals of other kinds stay unconsumed for the other
                    // end.
                    runCatching { SupabaseRemoteRegistry.markSignalConsumed(signal.id) }
                    // A null decode matches neither check, so message is non-null here.
                    peer.handle(message!!)
                }
            }
            Thread.sleep(POLL_MS)
        }
    }
}
