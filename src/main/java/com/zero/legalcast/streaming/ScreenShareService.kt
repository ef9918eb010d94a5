package com.zero.legalcast.streaming

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.IBinder
import com.zero.legalcast.keepalive.QuickCastListenerService
import com.zero.legalcast.settings.CastQualitySettings
import com.zero.legalcast.signaling.CastRuntime
import com.zero.legalcast.signaling.CastSignalingMessage
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Holds the screen projection while any cast session uses it: captures the screen into one video
 * track that every accepted session offers, and stops with the last session.
 */
class ScreenShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            NOTIFICATION_ID,
            QuickCastListenerService.notification(this, "Sharing your screen"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        )
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("result_data")
        if (data != null && capturer == null) startCapture(data)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopCapture()
        super.onDestroy()
    }

    private fun startCapture(data: Intent) {
        val size = captureSize(this, CastRuntime.requestedQualitySettings)
        val eglBase = EglBase.create()
        val factory = CastPeer.factory(this)
        val source = factory.createVideoSource(true)
        val screenCapturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() {
                stopSelf()
            }
        })
        screenCapturer.initialize(
            SurfaceTextureHelper.create("zero-screen-capture", eglBase.eglBaseContext),
            this,
            source.capturerObserver
        )
        screenCapturer.startCapture(size.first, size.second, CastRuntime.requestedQualitySettings.framesPerSecond)
        val screenTrack = factory.createVideoTrack("zero-screen", source)
        val waiting = synchronized(Companion) {
            capturer = screenCapturer
            track = screenTrack
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { it(screenTrack) }
    }

    private fun stopCapture() {
        val stopped = synchronized(Companion) {
            capturer.also {
                capturer = null
                track = null
            }
        } ?: return
        runCatching { stopped.stopCapture() }
        stopped.dispose()
        sessions.toList().forEach { it.close() }
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private var capturer: ScreenCapturerAndroid? = null
        private var track: VideoTrack? = null
        private val pending = mutableListOf<(VideoTrack) -> Unit>()
        private val sessions = CopyOnWriteArrayList<CastPeer>()

        val active: Boolean
            get() = synchronized(Companion) { capturer != null }

        /**
         * One accepted session of this screen; the service stops when the last one ends.
         */
        fun share(
            context: Context,
            sessionId: String,
            remoteControlAllowed: Boolean,
            sendSignal: (CastSignalingMessage) -> Unit,
            onState: (PeerConnection.PeerConnectionState) -> Unit
        ): CastPeer {
            val appContext = context.applicationContext
            lateinit var peer: CastPeer
            peer = CastPeer(
                appContext,
                sessionId,
                sendSignal,
                onState = { state ->
                    if (peer.ended && sessions.remove(peer) && sessions.isEmpty()) {
                        appContext.stopService(Intent(appContext, ScreenShareService::class.java))
                    }
                    onState(state)
                },
                onControl = { message -> control(appContext, message, remoteControlAllowed) },
                onChannelOpen = { peer.send(JSONObject().put("type", "control").put("allowed", remoteControlAllowed)) }
            )
            sessions += peer
            return peer
        }

        /**
         * Offers the screen to a shared session: at once while capturing, else as soon as the
         * service starts with the projection.
         */
        fun stream(peer: CastPeer) {
            val ready = synchronized(Companion) { track.also { if (it == null) pending += peer::offer } }
            ready?.let(peer::offer)
        }

        /**
         * The capture size for a quality: the short side is the resolution height, the long side
         * follows the screen's aspect ratio, both even.
         */
        fun captureSize(context: Context, quality: CastQualitySettings): Pair<Int, Int> {
            val metrics = context.resources.displayMetrics
            val shortSide = quality.resolutionHeight
            val longSide = shortSide.toLong() * maxOf(metrics.widthPixels, metrics.heightPixels) / minOf(metrics.widthPixels, metrics.heightPixels)
            val long = (longSide.toInt() + 1) / 2 * 2
            return if (metrics.widthPixels > metrics.heightPixels) long to shortSide else shortSide to long
        }

        private fun control(context: Context, message: JSONObject, remoteControlAllowed: Boolean) {
            when (message.optString("type")) {
                "quality" -> {
                    val quality = CastQualitySettings(
                        message.optBoolean("adaptive"),
                        message.optInt("resolution", 720).coerceIn(720, 2160),
                        message.optInt("fps", 30).coerceIn(15, 60)
                    )
                    val size = captureSize(context, quality)
                    synchronized(Companion) { capturer }?.changeCaptureFormat(size.first, size.second, quality.framesPerSecond)
                }
                "gesture" -> if (remoteControlAllowed) {
                    RemoteControlAccessibilityService.instance?.perform(
                        message.optDouble("x").toFloat(),
                        message.optDouble("y").toFloat(),
                        message.optDouble("endX").toFloat(),
                        message.optDouble("endY").toFloat(),
                        message.optLong("durationMs", 1L)
                    )
                }
            }
        }
    }
}
