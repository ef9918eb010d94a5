package com.zero.legalcast

import java.net.URL

/**
 * What a phone has and the JVM under Robolectric lacks, for tests and runs of the app.
 */
object TestDevice {
    private var androidHttp = false

    /**
     * Android's HttpURLConnection is its own OkHttp, which knows PATCH; the JVM's refuses it. The
     * same OkHttp ships in android-all, so URLs are pointed at it, once per JVM.
     */
    @Synchronized
    fun useAndroidHttp() {
        if (androidHttp) return
        androidHttp = true
        runCatching { URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") com.android.okhttp.HttpHandler() else null } }
    }
}
