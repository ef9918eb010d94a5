/*
 * Unit tests of the two discovery layers. FastLanDiscovery is driven by calling its private
 * handlePacket through reflection with hand-built UDP JSON packets. These check which
 * announcements become CastDevice callbacks and that a DISCOVER query is answered with this
 * device's advertisement. LanDiscoveryManager is driven through the FastLanDiscovery callbacks
 * pulled from its private fields and through Robolectric's shadow NsdManager listeners. This
 * checks that a device is reported lost only after every path has lost it.
 */
package com.zero.legalcast.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoveryRulesTest {
    /**
     * Collect callbacks; JUnit makes a new instance per test, so the lists start empty each time.
     */
    private val found = mutableListOf<CastDevice>()
    private val lost = mutableListOf<String>()

    /**
     * Builds a DEVICE announcement; each trusted id is SHA-256 hashed to lowercase hex and the
     * hashes are joined with commas.
     */
    private fun device(id: String, from: String, port: Int = 5000, vararg trusted: String): DatagramPacket {
        val hashes = trusted.joinToString(",") { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
        val bytes = JSONObject().put("protocol", "ZERO_DISCOVERY_V1").put("type", "DEVICE").put("deviceId", id)
            .put("deviceName", "Peer").put("signalPort", port).put("trustedRequesterHashes", hashes).toString().toByteArray()
        // handlePacket takes this address as the sender's host, so the from argument decides the
        // host in the resulting device.
        return DatagramPacket(bytes, bytes.size, InetAddress.getByName(from), 45454)
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun fastDiscoveryTakesOnlyValidDevicesFromOtherHostsAndAnswersQueries() {
        val discovery = FastLanDiscovery({ found += it }, { lost += it })
        val handle = FastLanDiscovery::class.java.getDeclaredMethod("handlePacket", DatagramPacket::class.java).apply { isAccessible = true }
        try {
            // Advertises as me on port 4000 with no trusted requesters; the DISCOVER reply below
            // must carry these values.
            discovery.updateAdvertisement("me", "Me", 4000, emptySet())
            handle.invoke(discovery, device("peer", "192.0.2.10"))
            // Announcements before startDiscovery are ignored.
            assertTrue("not discovering yet", found.isEmpty())
            discovery.startDiscovery()
            // Rejected: sent from a loopback host.
            handle.invoke(discovery, device("peer", "127.0.0.1"))
            // Rejected: carries this device's own id.
            handle.invoke(discovery, device("me", "192.0.2.10"))
            // Rejected: 70000 is beyond the 16-bit port range.
            handle.invoke(discovery, device("peer", "192.0.2.10", port = 70000))
            // Accepted with trusted true, because the hash of me is in its list.
            handle.invoke(discovery, device("peer", "192.0.2.10", 5000, "me"))
            // Accepted but untrusted: the listed hash is not that of me.
            handle.invoke(discovery, device("other", "192.0.2.11", 5001, "someone"))
            // Only the last two announcements got through, in arrival order.
            assertEquals(
                listOf(CastDevice("peer", "Peer", "192.0.2.10", 5000, true), CastDevice("other", "Peer", "192.0.2.11", 5001, false)),
                found
            )

            // A real loopback socket receives the answer; the timeout stops receive from blocking
            // forever if none is sent.
            DatagramSocket(0, InetAddress.getLoopbackAddress()).use { asker ->
                asker.soTimeout = 5_000
                val query = JSONObject().put("protocol", "ZERO_DISCOVERY_V1").put("type", "DISCOVER").toString().toByteArray()
                // The answer goes back to the query's source address and port.
                handle.invoke(discovery, DatagramPacket(query, query.size, InetAddress.getLoopbackAddress(), asker.localPort))
                val answer = DatagramPacket(ByteArray(8192), 8192).also { asker.receive(it) }
                val reply = JSONObject(String(answer.data, 0, answer.length))
                assertEquals("me", reply.getString("deviceId"))
                assertEquals(4000, reply.getInt("signalPort"))
            }
        } finally {
            // Stops even when an assertion fails, so sockets are not left open.
            discovery.stop()
        }
    }

    @Test
    fun managerDropsItselfAndLocalHostsAndLosesADeviceOnlyWhenNoPathHasIt() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = LanDiscoveryManager(context)
        try {
            // The manager filters what its paths report before passing it on.
            manager.startDiscovery("me", { found += it }, { lost += it })
            val fast = field<FastLanDiscovery>(manager, "fastDiscovery")
            val fastFound = field<(CastDevice) -> Unit>(fast, "onDeviceFound")
            val fastLost = field<(String) -> Unit>(fast, "onDeviceLost")
            // Dropped for its own id, even from a routable host.
            fastFound(CastDevice("me", "Me", "192.0.2.10", 5000, false))
            // Dropped for a loopback host.
            fastFound(CastDevice("peer", "Peer", "127.0.0.1", 5000, false))
            assertTrue(found.isEmpty())
            fastFound(CastDevice("peer", "Peer", "192.0.2.10", 5000, false))
            assertEquals(listOf("peer"), found.map { it.id })

            // The same device also found through NSD.
            val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
            // As NSD discovery first reports it, without address or port; resolving through the
            // service-info callback supplies those and the deviceId attribute.
            val service = NsdServiceInfo().apply {
                serviceName = "Peer-peer"
                serviceType = "_legalcast._tcp."
            }
            // Exactly one listener exists for the type; finding the service makes the manager
            // register one service-info callback for it.
            nsd.getDiscoveryListeners("_legalcast._tcp.")!!.single().onServiceFound(service)
            nsd.getServiceInfoCallbacks(service)!!.single().onServiceUpdated(NsdServiceInfo().apply {
                serviceName = "Peer-peer"
                port = 5000
                hostAddresses = listOf(InetAddress.getByName("192.0.2.10"))
                setAttribute("deviceId", "peer")
            })
            // Found again through NSD although fast discovery already reported it, so found can
            // receive the same device twice.
            assertEquals(listOf("peer", "peer"), found.map { it.id })

            // One path losing the device is not enough while NSD still has it.
            fastLost("peer")
            assertTrue("NSD still sees it", lost.isEmpty())
            nsd.getDiscoveryListeners("_legalcast._tcp.")!!.single().onServiceLost(service)
            // Reported lost once both paths have dropped it.
            assertEquals(listOf("peer"), lost)
        } finally {
            manager.stop()
        }
    }
}
