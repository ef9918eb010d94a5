package com.zero.legalcast

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.discovery.CastDevice
import com.zero.legalcast.discovery.LanDiscoveryManager
import com.zero.legalcast.signaling.CastRuntime
import java.net.URL
import org.robolectric.Shadows.shadowOf
import stubs.supabase.SupabaseStub

/**
 * What a phone has and the JVM under Robolectric lacks, for tests and runs of the app.
 */
object TestDevice {
    /**
     * Set once per JVM and never reset, so later tests reuse the handler installed by the first
     * call.
     */
    private var androidHttp = false

    /**
     * Android's HttpURLConnection is its own OkHttp, which knows PATCH; the JVM's refuses it. The
     * same OkHttp ships in android-all, so URLs are pointed at it, once per JVM.
     */
    @Synchronized
    fun useAndroidHttp() {
        if (androidHttp) return
        // The flag is raised before the attempt, so a failed install is not retried on each call.
        androidHttp = true
        // The JVM allows this factory to be set only once; a second set throws, which runCatching
        // absorbs. Returning null for other protocols leaves their JVM handlers in place.
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") com.android.okhttp.HttpHandler() else null } }
    }

    /**
     * The backend stand-in on 127.0.0.1, with the app pointed at it.
     */
    fun backend(): SupabaseStub {
        // The handler must be in place before any request to the stub is made.
        useAndroidHttp()
        return SupabaseStub("test-key").also {
            // The properties are set before the app reads them, so the stub must be created before
            // the app starts.
            System.setProperty("zero.supabase.url", it.url)
            System.setProperty("zero.supabase.key", "test-key")
        }
    }

    /**
     * A device as discovery reports it to the callback that the app gave it.
     */
    fun reportNearby(device: CastDevice) {
        // The callback is private, so it is read by reflection. Renaming the field fails here at
        // run time, not at compile time.
        val callback = LanDiscoveryManager::class.java.getDeclaredField("deviceFoundCallback").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (callback.get(CastRuntime.discovery()) as (CastDevice) -> Unit)(device)
    }

    private val startedElsewhere = mutableListOf<Intent>()
    private var startedIn: Application? = null

    /**
     * The next activity of the given class that the app started, waiting for it a while; others
     * started meanwhile are kept for later calls.
     */
    fun started(activity: Class<*>, timeoutMs: Long = 15_000): Intent {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // A new Application means a new test, so intents kept from an earlier test are dropped.
        if (startedIn !== application) startedElsewhere.clear()
        startedIn = application
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            startedElsewhere.firstOrNull { it.component?.className == activity.name }?.let {
                startedElsewhere -= it
                return it
            }
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity hands out each intent once, so every one is kept for later
            // calls. The loop sleeps only when nothing new was started, which drains a burst
            // without delay.
            shadowOf(application).nextStartedActivity?.let { startedElsewhere += it } ?: Thread.sleep(20)
        }
        throw AssertionError("${activity.simpleName} was not started")
    }

    /**
     * Consent in Android's screen-capture prompt that the activity asked for.
     */
    fun grantCapture(activity: Activity) {
        val prompt = activity.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(activity).nextStartedActivityForResult
            when {
                started == null -> Thread.sleep(20)
                // Other activities started for a result go into the same list, so started() can
                // still find them.
                !started.intent.filterEquals(prompt) -> startedElsewhere += started.intent
                else -> return shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
            }
        }
        throw AssertionError("No capture prompt")
    }
}
