/*
 * Finds and announces devices on the local network over UDP broadcast on one fixed port, using
 * small JSON messages. The first call that advertises or discovers binds one shared socket and
 * starts a receive thread and a beacon thread. Advertising and discovery are separate flags, and
 * the socket stays open while either one is on. Received DEVICE packets refresh lastSeen. The
 * beacon thread re-sends queries and announcements and reports peers that have gone quiet. Trusted
 * requester ids never travel in the clear, only their SHA-256 hex hashes.
 */
package com.zero.legalcast.discovery

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * onDeviceFound runs on the receive thread, once for every accepted DEVICE packet, not once per
 * peer; onDeviceLost runs on the beacon thread.
 */
class FastLanDiscovery(
    private val onDeviceFound: (CastDevice) -> Unit,
    private val onDeviceLost: (String) -> Unit
) {
    private data class Advertisement(
        val deviceId: String,
        val deviceName: String,
        val signalPort: Int,
        val trustedRequesterIds: Set<String>
    )

    /**
     * Maps each peer id to the wall-clock time of its last DEVICE packet; only ids held here can
     * ever be reported as lost.
     */
    private val lastSeen = ConcurrentHashMap<String, Long>()

    @Volatile private var running = false
    @Volatile private var discoveryEnabled = false
    @Volatile private var advertisement: Advertisement? = null
    @Volatile private var socket: DatagramSocket? = null

    fun updateAdvertisement(
        deviceId: String,
        deviceName: String,
        signalPort: Int,
        trustedRequesterIds: Set<String>
    ) {
        // The new values appear in the next payload, and the immediate announcement below saves
        // peers from waiting for a beacon tick.
        advertisement = Advertisement(
            deviceId = deviceId,
            deviceName = deviceName,
            signalPort = signalPort,
            trustedRequesterIds = trustedRequesterIds
        )
        ensureRunning()
        sendAnnouncement()
    }

    fun stopAdvertising() {
        advertisement = null
        // The socket closes only if discovery is also off.
        stopIfIdle()
    }

    fun startDiscovery() {
        discoveryEnabled = true
        ensureRunning()
        sendDiscoveryQuery()
    }

    fun stopDiscovery() {
        discoveryEnabled = false
        // Peers still held here are dropped silently, without onDeviceLost.
        lastSeen.clear()
        stopIfIdle()
    }

    fun refresh() {
        if (discoveryEnabled) sendDiscoveryQuery()
        if (advertisement != null) sendAnnouncement()
    }

    fun stop() {
        discoveryEnabled = false
        advertisement = null
        running = false
        // Closing the socket makes a blocked receive throw, so the receive thread ends without
        // waiting for its timeout.
        socket?.close()
        socket = null
        lastSeen.clear()
    }

    @Synchronized
    private fun ensureRunning() {
        // Being synchronized with stopIfIdle, two concurrent callers cannot bind two sockets.
        if (running) return

        // A socket that cannot be bound is closed again, so no retry leaves one open.
        val unbound = runCatching { DatagramSocket(null) }.getOrNull() ?: return
        // reuseAddress only takes effect before bind, which is why the socket is created unbound.
        // The one-second timeout wakes receive so the loop can recheck running.
        val newSocket = runCatching {
            unbound.apply {
                reuseAddress = true
                broadcast = true
                soTimeout = RECEIVE_TIMEOUT_MS
                bind(InetSocketAddress(DISCOVERY_PORT))
            }
        }.onFailure { unbound.close() }.getOrNull() ?: return

        socket = newSocket
        running = true

        // Both threads hold this exact socket. After a stop and a restart they see socket !==
        // activeSocket and exit, leaving the new pair alone.
        thread(name = "zero-fast-discovery", isDaemon = true) {
            receiveLoop(newSocket)
        }
        thread(name = "zero-fast-discovery-beacon", isDaemon = true) {
            beaconLoop(newSocket)
        }
    }

    private fun receiveLoop(activeSocket: DatagramSocket) {
        val buffer = ByteArray(MAX_PACKET_BYTES)

        while (running && socket === activeSocket && !activeSocket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                activeSocket.receive(packet)
                handlePacket(packet)
            } catch (_: SocketTimeoutException) {
                // Normal loop tick.
            } catch (_: Throwable) {
                // The short pause keeps a socket that keeps failing from spinning the thread.
                if (!activeSocket.isClosed) Thread.sleep(100)
            }
        }
    }

    private fun beaconLoop(activeSocket: DatagramSocket) {
        var ticks = 0

        while (running && socket === activeSocket && !activeSocket.isClosed) {
            if (discoveryEnabled) {
                sendDiscoveryQuery()
            }
            // With a 700 ms tick, queries go out every 700 ms and announcements every 1400 ms.
            if (advertisement != null && ticks % 2 == 0) {
                sendAnnouncement()
            }

            removeStaleDevices()
            ticks++

            try {
                Thread.sleep(BEACON_INTERVAL_MS)
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    /**
     * Packets that are not JSON or carry another protocol tag are ignored. A DISCOVER is answered
     * by unicast to the sender's address and port, and only while an advertisement is set.
     */
    private fun handlePacket(packet: DatagramPacket) {
        val json = runCatching {
            JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
        }.getOrNull() ?: return

        if (json.optString("protocol") != PROTOCOL) return

        when (json.optString("type")) {
            TYPE_DISCOVER -> sendDevice(packet.address, packet.port)
            TYPE_DEVICE -> {
                if (!discoveryEnabled) return
                // Our own broadcasts loop back to us, and so do the replies to our own queries;
                // this drops them.
                if (isLocalAddress(packet.address)) return

                val deviceId = json.optString("deviceId").takeIf { it.isNotBlank() } ?: return
                if (deviceId == advertisement?.deviceId) return

                val signalPort = json.optInt("signalPort")
                // optInt gives 0 for a missing or non-numeric field, so such packets fail this
                // range check.
                if (signalPort !in 1..65535) return

                val hashes = json
                    .optString("trustedRequesterHashes")
                    .split(',')
                    .filter { it.isNotBlank() }
                    .toSet()
                // Stays empty while we are not advertising, so canQuickCast is then false.
                val ownHash = advertisement?.deviceId?.let { stableHash(it) }.orEmpty()

                lastSeen[deviceId] = System.currentTimeMillis()
                onDeviceFound(
                    CastDevice(
                        id = deviceId,
                        name = json.optString("deviceName", "Zero device"),
                        address = packet.address.hostAddress ?: return,
                        port = signalPort,
                        canQuickCast = ownHash.isNotBlank() && hashes.contains(ownHash),
                        platform = json.optString("platform", "ANDROID")
                    )
                )
            }
        }
    }

    private fun sendDiscoveryQuery() {
        val payload = JSONObject()
            .put("protocol", PROTOCOL)
            .put("type", TYPE_DISCOVER)
            .toString()
            .toByteArray(Charsets.UTF_8)
        sendBroadcast(payload)
    }

    private fun sendAnnouncement() {
        val payload = devicePayload() ?: return
        sendBroadcast(payload)
    }

    private fun sendDevice(address: InetAddress, port: Int) {
        val payload = devicePayload() ?: return
        send(payload, address, port)
    }

    /**
     * Each trusted id becomes 64 hex characters and the hashes are joined with commas; the
     * receiver splits on commas, and hex never contains one.
     */
    private fun devicePayload(): ByteArray? {
        val advertisement = advertisement ?: return null
        return JSONObject()
            .put("protocol", PROTOCOL)
            .put("type", TYPE_DEVICE)
            .put("deviceId", advertisement.deviceId)
            .put("deviceName", advertisement.deviceName)
            .put("signalPort", advertisement.signalPort)
            .put(
                "trustedRequesterHashes",
                advertisement.trustedRequesterIds.joinToString(",") { stableHash(it) }
            )
            .put("platform", "ANDROID")
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    private fun sendBroadcast(payload: ByteArray) {
        broadcastAddresses().forEach { address ->
            send(payload, address, DISCOVERY_PORT)
        }
    }

    private fun send(payload: ByteArray, address: InetAddress, port: Int) {
        // Without a socket this does nothing, and send errors are swallowed, so a dropped datagram
        // is just retried on a later tick.
        val activeSocket = socket ?: return
        runCatching {
            activeSocket.send(DatagramPacket(payload, payload.size, address, port))
        }
    }

    private fun broadcastAddresses(): Set<InetAddress> {
        // The setting zero.discovery.broadcast (addresses separated by commas) names the targets
        // instead, so that tests and runs can keep discovery on a network of their own.
        System.getProperty("zero.discovery.broadcast")?.takeIf { it.isNotBlank() }?.let { targets ->
            return targets.split(',').mapNotNull { runCatching { InetAddress.getByName(it.trim()) }.getOrNull() }.toSet()
        }
        val result = linkedSetOf<InetAddress>()
        runCatching {
            result.add(InetAddress.getByName("255.255.255.255"))
        }

        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .filter { it.address is Inet4Address && it.broadcast != null }
                .forEach { result.add(it.broadcast) }
        }

        return result
    }

    /**
     * A peer that sends from an address on one of our up interfaces counts as ourselves. Addresses
     * are compared both by equality and by their text form.
     */
    private fun isLocalAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress) return true
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp }
                .flatMap { Collections.list(it.inetAddresses) }
                .any { it == address || it.hostAddress == address.hostAddress }
        }.getOrDefault(false)
    }

    private fun removeStaleDevices() {
        val cutoff = System.currentTimeMillis() - STALE_DEVICE_MS
        // The callback runs inside the removal predicate. A peer last seen at 10:00:00.000 is
        // dropped on the first tick after 10:00:04.500.
        lastSeen.entries.removeIf { entry ->
            val stale = entry.value < cutoff
            if (stale) onDeviceLost(entry.key)
            stale
        }
    }

    @Synchronized
    private fun stopIfIdle() {
        // This shuts everything down only when neither advertising nor discovery is active.
        if (!discoveryEnabled && advertisement == null) stop()
    }

    companion object {
        private const val PROTOCOL = "ZERO_DISCOVERY_V1"
        private const val TYPE_DISCOVER = "DISCOVER"
        private const val TYPE_DEVICE = "DEVICE"
        private const val DISCOVERY_PORT = 45454
        private const val RECEIVE_TIMEOUT_MS = 1000
        private const val BEACON_INTERVAL_MS = 700L
        /**
         * That is a little over three announcement periods of 1.4 s.
         */
        private const val STALE_DEVICE_MS = 4_500L
        /**
         * A datagram longer than this is cut to fit, so its JSON fails to parse and it is ignored.
         */
        private const val MAX_PACKET_BYTES = 8 * 1024

        /**
         * Gives 64 lowercase hex characters, with every byte shown as exactly two digits, so both
         * sides produce identical strings for the same id.
         */
        private fun stableHash(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
