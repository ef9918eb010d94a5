/*
 * Runs as a foreground service that keeps this device ready to receive casts. onCreate shows the
 * ongoing notification, starts CastRuntime's receiving side, and begins a poll that every four
 * seconds asks SupabaseRemoteRegistry for this device's pending requests. Each request id is
 * opened at most once per service instance. Opening launches RemoteRequestActivity with the
 * request's details and whether the requester is trusted for Quick Cast. The companion starts the
 * service and builds its ongoing notification.
 */
package com.zero.legalcast.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.zero.legalcast.remotecloud.RemoteCastRequest
import com.zero.legalcast.remotecloud.RemoteRequestActivity
import com.zero.legalcast.remotecloud.SupabaseRemoteRegistry
import com.zero.legalcast.signaling.CastRuntime
import java.util.Collections

/**
 * Keeps the receiving end up: the LAN request listener, and a poll of the backend for remote
 * requests, each of which opens the request screen once.
 */
class QuickCastListenerService : Service() {
    /**
     * Bound to the main looper, so every poll run and its rescheduling happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the ids of requests already opened. add returns false for an id already in the set,
     * which is how the filter below drops repeats. The set lives only in memory, so a new service
     * instance opens requests that are still pending again.
     */
    private val openedRequestIds = Collections.synchronizedSet(mutableSetOf<String>())
    private val poll = object : Runnable {
        override fun run() {
            // Fetch errors are dropped, and the next run four seconds later simply asks again.
            SupabaseRemoteRegistry.fetchPendingRequests(
                CastRuntime.localDeviceId,
                onResult = { requests -> requests.filter { openedRequestIds.add(it.id) }.forEach(::openRequest) },
                onError = {}
            )
            // The next run is posted on every pass, so polling continues until onDestroy removes
            // the callback.
            handler.postDelayed(this, POLL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this comes first in onCreate. The connected-device type is passed with the
        // call.
        startForeground(NOTIFICATION_ID, notification(this, "Ready for trusted cast requests"), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        CastRuntime.startReceiving(this)
        // post rather than a direct call, so the first fetch runs after onCreate has returned.
        handler.post(poll)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then runs
     * again, restarting receiving and the poll.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Removing the queued poll ends the loop. The set of opened ids goes with this instance.
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun openRequest(request: RemoteCastRequest) {
        // Trust is checked against the requester's id, this device's id and the requester's UID
        // when the request is opened. The result travels as EXTRA_QUICK_CAST.
        val quickCast = SupabaseRemoteRegistry.isRemoteQuickCastTrusted(request.requesterId, CastRuntime.localDeviceId, request.requesterUid)
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no task of its own to start the
        // activity in.
        startActivity(
            Intent(this, RemoteRequestActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RemoteRequestActivity.EXTRA_REQUEST_ID, request.id)
                .putExtra(RemoteRequestActivity.EXTRA_REQUESTER_ID, request.requesterId)
                .putExtra(RemoteRequestActivity.EXTRA_REQUESTER_UID, request.requesterUid)
                .putExtra(RemoteRequestActivity.EXTRA_REQUESTER_NAME, request.requesterName)
                .putExtra(RemoteRequestActivity.EXTRA_REMOTE_CONTROL, request.remoteControlRequested)
                .putExtra(RemoteRequestActivity.EXTRA_ADAPTIVE_QUALITY, request.qualitySettings.adaptiveQualityEnabled)
                .putExtra(RemoteRequestActivity.EXTRA_RESOLUTION_HEIGHT, request.qualitySettings.resolutionHeight)
                .putExtra(RemoteRequestActivity.EXTRA_FRAMES_PER_SECOND, request.qualitySettings.framesPerSecond)
                .putExtra(RemoteRequestActivity.EXTRA_QUICK_CAST, quickCast)
        )
    }

    companion object {
        private const val CHANNEL_ID = "zero_cast"
        private const val NOTIFICATION_ID = 1
        /**
         * Delay in milliseconds between the end of one poll run and the next.
         */
        private const val POLL_MS = 4_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, QuickCastListenerService::class.java))
        }

        /**
         * The ongoing notification of the app's foreground services.
         */
        internal fun notification(context: Context, text: String): Notification {
            // Creating a channel whose id already exists leaves that channel in place, so this can
            // run for every notification. IMPORTANCE_LOW shows it without sound.
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Zero Cast", NotificationManager.IMPORTANCE_LOW))
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("Zero Cast")
                .setContentText(text)
                .setOngoing(true)
                .build()
        }
    }
}
