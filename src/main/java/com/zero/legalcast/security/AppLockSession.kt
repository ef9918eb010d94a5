package com.zero.legalcast.security

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal object AppLockSession {
    /**
     * Volatile so every thread sees the flag as soon as unlock sets it.
     */
    @Volatile
    var unlocked: Boolean = false

    // This app's screens now started, so a screen that stops can tell another of its own screens
    // in front from the person leaving the app.
    private val startedScreens = mutableSetOf<Activity>()
    private var watched: Application? = null

    val anyScreenStarted: Boolean
        get() = startedScreens.isNotEmpty()

    fun watch(application: Application) {
        if (watched === application) return
        watched = application
        startedScreens.clear()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedScreens += activity }
            override fun onActivityStopped(activity: Activity) { startedScreens -= activity }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
