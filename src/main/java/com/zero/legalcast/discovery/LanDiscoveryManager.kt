/*
 * Finds and advertises cast peers on the local network over two channels at once: NSD/DNS-SD
 * service registration and discovery, and a FastLanDiscovery UDP path. Both channels feed one map
 * of CastDevice entries. startAdvertising and startDiscovery each take a Wi-Fi multicast lock,
 * which the stop methods release only once neither advertising nor requested discovery remains.
 * Before the caller's found callback runs, devices are filtered against the local device id and
 * this host's interface addresses. A failed or refreshed NSD session is restarted through a
 * debounced main-thread Runnable while discovery stays requested.
 */
package com.zero.legalcast.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class LanDiscoveryManager(private val context: Context) {

    companion object {
        private const val SERVICE_TYPE = "_legalcast._tcp."
        /**
         * Hex-encodes a SHA-256 digest with two lowercase digits per byte, so every result is 64
         * characters. Advertising and resolving both hash ids with it, so the TXT record carries
         * only hashes of trusted requester ids.
         */
        private fun stableHash(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * One peer can sit under a UDP key and an NSD key at the same time, so lost handling checks
     * values by id rather than by key.
     */
    private val discoveredDevices = ConcurrentHashMap<String, CastDevice>()
    /**
     * Stays empty until startDiscovery sets it; until then, found devices are filtered only by
     * local address.
     */
    private var currentLocalDeviceId: String = ""

    // Devices from the UDP fast path are keyed with a "udp:" prefix, NSD devices by service name.
    private val fastDiscovery = FastLanDiscovery(
        onDeviceFound = { device ->
            if (device.id != currentLocalDeviceId && !isLocalAddress(device.address)) {
                val key = "udp:${device.id}"
                discoveredDevices[key] = device
                deviceFoundCallback?.invoke(device)
            } else {
                // A device that reports the local id or a local address removes every entry
                // carrying that id, from either channel.
                discoveredDevices.entries.removeIf { it.value.id == device.id }
            }
        },
        onDeviceLost = { deviceId ->
            discoveredDevices.remove("udp:$deviceId")
            notifyDeviceLostIfAbsent(deviceId)
        }
    )

    private var multicastLock: WifiManager.MulticastLock? = null
    private val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
    private var deviceFoundCallback: ((CastDevice) -> Unit)? = null
    private var deviceLostCallback: ((String) -> Unit)? = null
    /**
     * True from startDiscovery until stopDiscovery; it gates restarts, refreshDiscovery and
     * release of the multicast lock.
     */
    private var discoveryRequested = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and does nothing if discovery was stopped or a session listener
     * already exists, so a late restart cannot open a second session.
     */
    private val restartDiscovery = Runnable {
        if (discoveryRequested && discoveryListener == null) {
            startDiscoverySession()
        }
    }

    /**
     * Any earlier registration is removed first. The service name is "$deviceName-$deviceId", and
     * the trusted set {a, b} is advertised as "hash(a),hash(b)". The fast path receives the raw
     * trusted ids, not the hashes.
     */
    fun startAdvertising(deviceId: String, deviceName: String, port: Int, trustedRequesterIds: Set<String>) {
        stopAdvertising()
        acquireMulticastLock()
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = "$deviceName-$deviceId"
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("deviceId", deviceId)
            setAttribute("deviceName", deviceName)
            setAttribute("trustedRequesterHashes", trustedRequesterIds.joinToString(",") { stableHash(it) })
            setAttribute("platform", "ANDROID")
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        // Stored before registering so stopAdvertising can unregister it, and so
        // releaseMulticastLockIfIdle treats advertising as active.
        registrationListener = listener
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        fastDiscovery.updateAdvertisement(deviceId, deviceName, port, trustedRequesterIds)
    }

    fun startDiscovery(
        localDeviceId: String,
        onDeviceFound: (CastDevice) -> Unit,
        onDeviceLost: (String) -> Unit
    ) {
        currentLocalDeviceId = localDeviceId
        deviceFoundCallback = onDeviceFound
        deviceLostCallback = onDeviceLost
        discoveryRequested = true
        acquireMulticastLock()
        fastDiscovery.startDiscovery()
        // Replays cached devices to the new callback and filters again, since the local id may
        // differ from the previous call.
        discoveredDevices.values
            .filter { it.id != localDeviceId && !isLocalAddress(it.address) }
            .forEach(onDeviceFound)
        // An existing NSD session is kept; its listener reads the callbacks and local id through
        // the fields just updated.
        if (discoveryListener != null) return
        startDiscoverySession()
    }

    private fun startDiscoverySession() {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Services whose type does not equal SERVICE_TYPE exactly are ignored.
                if (serviceInfo.serviceType != SERVICE_TYPE) return
                resolve(serviceInfo, currentLocalDeviceId) { device ->
                    discoveredDevices[serviceInfo.serviceName] = device
                    deviceFoundCallback?.invoke(device)
                }
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // Only services that were resolved and cached are reported; a lost service with no
                // entry is ignored.
                val lost = discoveredDevices.remove(serviceInfo.serviceName) ?: return
                notifyDeviceLostIfAbsent(lost.id)
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // The identity check stops a failure from a listener that refreshDiscovery already
                // replaced from clearing the newer listener.
                if (discoveryListener === this) discoveryListener = null
                scheduleDiscoveryRestart()
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (discoveryListener === this) discoveryListener = null
                scheduleDiscoveryRestart()
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
        }
        discoveryListener = listener
        try {
            // If discoverServices throws, the same cleanup and delayed restart as in the failure
            // callbacks apply.
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Throwable) {
            if (discoveryListener === listener) discoveryListener = null
            scheduleDiscoveryRestart()
        }
    }

    /**
     * Clears the cache without firing any lost callbacks and stops the old session. Setting the
     * field to null first lets the restart Runnable's null check pass after 350 ms.
     */
    fun refreshDiscovery() {
        if (!discoveryRequested) return
        discoveredDevices.clear()
        fastDiscovery.refresh()
        val oldListener = discoveryListener
        discoveryListener = null
        if (oldListener != null) {
            try {
                nsdManager.stopServiceDiscovery(oldListener)
            } catch (_: Throwable) {
            }
        }
        scheduleDiscoveryRestart(delayMs = 350L)
    }

    /**
     * Removing the pending Runnable before posting debounces restarts: three failures inside 750
     * ms produce one restart, timed from the last failure.
     */
    private fun scheduleDiscoveryRestart(delayMs: Long = 750L) {
        mainHandler.removeCallbacks(restartDiscovery)
        mainHandler.postDelayed(restartDiscovery, delayMs)
    }

    @Suppress("DEPRECATION")
    private fun resolve(serviceInfo: NsdServiceInfo, localDeviceId: String, onDeviceFound: (CastDevice) -> Unit) {
        // On API 34 and above, the callback unregisters itself after its first update, giving one
        // resolve per found event. Resolve failures on either path are dropped, so the device is
        // simply not reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            nsdManager.registerServiceInfoCallback(serviceInfo, context.mainExecutor, object : NsdManager.ServiceInfoCallback {
                override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                    emitResolvedDevice(serviceInfo, localDeviceId, onDeviceFound)
                    nsdManager.unregisterServiceInfoCallback(this)
                }

                override fun onServiceLost() {}
                override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {}
                override fun onServiceInfoCallbackUnregistered() {}
            })
        } else {
            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    emitResolvedDevice(resolved, localDeviceId, onDeviceFound)
                }
            })
        }
    }

    private fun emitResolvedDevice(serviceInfo: NsdServiceInfo, localDeviceId: String, onDeviceFound: (CastDevice) -> Unit) {
        // Without a deviceId attribute, the whole service name serves as the id and is what gets
        // compared with the local id.
        val deviceId = serviceInfo.attributes["deviceId"]?.let { String(it, Charsets.UTF_8) } ?: serviceInfo.serviceName
        if (deviceId == localDeviceId) return
        val deviceName = serviceInfo.attributes["deviceName"]?.let { String(it, Charsets.UTF_8) }
            ?: serviceInfo.serviceName.substringBeforeLast("-")
        // On API 34 and above, only the first host address is used; a service with no address is
        // dropped.
        val address = getHostAddress(serviceInfo) ?: return
        if (isLocalAddress(address.hostAddress ?: "")) return
        // Blank pieces are removed, so an empty attribute yields an empty set.
        val trustedRequesterHashes = serviceInfo.attributes["trustedRequesterHashes"]
            ?.let { String(it, Charsets.UTF_8).split(",").filter { item -> item.isNotBlank() }.toSet() }
            ?: emptySet()
        onDeviceFound(
            CastDevice(
                id = deviceId,
                name = deviceName,
                address = address.hostAddress ?: return,
                port = serviceInfo.port,
                canQuickCast = stableHash(localDeviceId) in trustedRequesterHashes,
                platform = serviceInfo.attributes["platform"]?.let { String(it, Charsets.UTF_8) } ?: "ANDROID"
            )
        )
    }

    private fun getHostAddress(serviceInfo: NsdServiceInfo): InetAddress? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceInfo.hostAddresses.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            serviceInfo.host
        }
    }

    /**
     * Compares string forms with every address of each interface that is up. A blank input returns
     * false, and any exception during enumeration also yields false, so the address is treated as
     * remote.
     */
    private fun isLocalAddress(hostAddress: String): Boolean {
        if (hostAddress.isBlank()) return false
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp }
                .flatMap { it.inetAddresses.toList() }
                .any { it.hostAddress == hostAddress }
        }.getOrDefault(false)
    }

    /**
     * Because a peer may be held under both a UDP and an NSD key, loss is reported only after
     * every entry with that id is gone.
     */
    private fun notifyDeviceLostIfAbsent(deviceId: String) {
        if (discoveredDevices.values.none { it.id == deviceId }) {
            deviceLostCallback?.invoke(deviceId)
        }
    }

    /**
     * Exceptions from unregistering are swallowed, and the listener is cleared either way so the
     * lock check sees advertising as stopped.
     */
    fun stopAdvertising() {
        registrationListener?.let {
            try {
                nsdManager.unregisterService(it)
            } catch (_: Throwable) {
            }
        }
        registrationListener = null
        fastDiscovery.stopAdvertising()
        releaseMulticastLockIfIdle()
    }

    /**
     * Clearing the flag and cancelling the pending restart first prevents the Runnable from
     * reopening a session. The cache is cleared without lost callbacks.
     */
    fun stopDiscovery() {
        discoveryRequested = false
        mainHandler.removeCallbacks(restartDiscovery)
        discoveryListener?.let {
            try {
                nsdManager.stopServiceDiscovery(it)
            } catch (_: Throwable) {
            }
        }
        discoveryListener = null
        discoveredDevices.clear()
        deviceFoundCallback = null
        deviceLostCallback = null
        fastDiscovery.stopDiscovery()
        releaseMulticastLockIfIdle()
    }

    /**
     * After both stops, the flag is false and the registration listener is null, so the lock is
     * released before the fast path is shut down.
     */
    fun stop() {
        stopDiscovery()
        stopAdvertising()
        fastDiscovery.stop()
    }

    private fun acquireMulticastLock() {
        // The lock is not reference-counted, so one release undoes any number of acquires.
        // Returning early while it is held avoids replacing a held lock object with a new one.
        if (multicastLock?.isHeld == true) return
        multicastLock = wifiManager.createMulticastLock("Zero:NsdMulticastLock").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseMulticastLockIfIdle() {
        // The lock is kept while NSD advertising is active or discovery is wanted, a restart
        // pending included; each stop path calls this, and only the last one releases it.
        if (registrationListener != null || discoveryRequested) return
        try {
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        } catch (_: Throwable) {
        }
        // Cleared even if release threw, so the next acquire creates a fresh lock.
        multicastLock = null
    }
}
