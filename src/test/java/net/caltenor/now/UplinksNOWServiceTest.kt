/*
 * Drives UplinksNOWService directly under Robolectric. Tests send STARTUP or SHUTDOWN through
 * command and play the discovery side by hand, using shadow NSD listeners, a shadow BLE scan
 * result, or a Gate or Master stub on loopback. They then read the state broadcasts that states
 * collects, where 1 is discovering, 2 is started and 0 is stopped. The service and the stubs work
 * on their own threads, so network tests poll with await. The last test calls the tunnel and
 * cipher callbacks directly.
 */
package net.caltenor.now

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Gate
import stubs.Master
import stubs.ShadowVpnServiceBuilder
import uplink.BleScanner
import uplink.GateDialer
import uplink.LanDiscovery
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This is the anyCode every command sends; Master and Gate stubs built with it derive the matching
 * key and token.
 */
const val CODE = "any-code-1"

/** Polls until [done] holds, for at most [seconds]. */
fun await(seconds: Int = 5, done: () -> Boolean) {
    // done is tried before any sleep, so a condition that already holds returns at once. Past the
    // deadline, check throws IllegalStateException and the test fails.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class UplinksNOWServiceTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh service.
     */
    private val service = Robolectric.buildService(UplinksNOWService::class.java).create().get()
    private val nsd = shadowOf(service.getSystemService(NsdManager::class.java))
    private val adapter = service.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Handed to onServiceFound. The shadow keys its recorded resolve listeners by this object.
     */
    private val found = NsdServiceInfo().apply { serviceName = "master"; serviceType = LanDiscovery.SERVICE_TYPE }

    /**
     * Every state broadcast so far, in order. A broadcast without a newState extra would show as
     * -1.
     */
    private fun states() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.toList()
        .filter { it.action == "net.caltenor.now.STATE_NOTIFY" }.map { it.getIntExtra("newState", -1) }

    /**
     * startId is always 1. types is the ';'-joined list the plug-in sends, such as "auto;lan".
     */
    private fun command(action: String, types: String = "", forceIpv6: Boolean = false) = service.onStartCommand(
        Intent("net.caltenor.now.$action").putExtra("types", types).putExtra("locod", "SE")
            .putExtra("anyCode", CODE).putExtra("forceIPV6", forceIpv6), 0, 1)

    /**
     * Empty once the service has stopped LAN discovery.
     */
    private fun lanListeners() = nsd.getDiscoveryListeners(LanDiscovery.SERVICE_TYPE).orEmpty()

    @Test
    fun lanDiscoveryFindsTheMasterAndStartsTheTunnel() {
        // The stub master listens on a free loopback port and answers its first connection.
        val port = Master(CODE).listen()
        command("STARTUP", "lan")
        lanListeners().single().onServiceFound(found)
        // Plays NSD's resolve, pointing at the stub master on loopback.
        val resolved = NsdServiceInfo().apply { host = InetAddress.getLoopbackAddress(); this.port = port }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)

        // Started follows only after the master has answered on its own thread.
        await { states() == listOf(1, 2) }
        assertTrue(lanListeners().isEmpty())
        // The test expects Master's default addresses, as /32 and /128 routes.
        assertEquals(listOf("10.80.0.2/32", "fd80::2/128"), ShadowVpnServiceBuilder.established!!.addresses)
        var closed = false
        // A second channel arrives while the tunnel is up; its Closeable only records that it was
        // closed.
        service.attachControl({ closed = true }, ByteArrayInputStream(ByteArray(0)), ByteArrayOutputStream())
        assertTrue("a later channel is closed", closed)
    }

    @Test
    fun lanResolveFailureLeavesTheServiceDiscovering() {
        command("STARTUP", "lan")
        lanListeners().single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onResolveFailed(found, NsdManager.FAILURE_INTERNAL_ERROR)
        // Gives a failed resolve time to set anything off. The state must stay discovering, and
        // discovery must keep running.
        Thread.sleep(200)
        assertEquals(listOf(1), states())
        assertEquals(1, lanListeners().size)
    }

    @Test
    fun bluetoothScanFindsTheMasterAndStartsTheTunnel() {
        shadowOf(adapter).setEnabled(true)
        val uuid = BleScanner.SERVICE_UUID.uuid
        // Written low half first, each half little endian, which is the byte order in which an
        // advertisement carries a 128-bit UUID.
        val le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        // the service's UUID, then its data: PSM 0x0081
        val record = byteArrayOf(17, 7) + le + byteArrayOf(19, 0x21) + le + byteArrayOf(0x81.toByte(), 0)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // An arbitrary device and RSSI; BleScanner reads only the service data from this result.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0))

        command("STARTUP", "bt", forceIpv6 = true)
        // Reads the private controlSocket by reflection to reach the L2CAP socket BleScanner
        // handed on. await covers the connect thread.
        val field = UplinksNOWService::class.java.getDeclaredField("controlSocket").apply { isAccessible = true }
        await { field.get(service) != null }
        val socket = shadowOf(field.get(service) as BluetoothSocket)
        // The shadow socket's streams are crossed: Master reads what the service wrote and feeds
        // what the service will read.
        Master(CODE).serve(socket.outputStreamSink, socket.inputStreamFeeder)
        await { states() == listOf(1, 2) }
        // The scan must have ended once a master was found.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun bluetoothOffScansNothing() {
        // With Bluetooth off and no always-available scanning, BleScanner should find no LE
        // scanner.
        shadowOf(adapter).apply { setEnabled(false); setBleScanAlwaysAvailable(false) }
        command("STARTUP", "bt")
        // Calls the bt discovery again to read the nonzero answer that STARTUP does not expose.
        assertNotEquals(0, service.services["bt"]!!.start(CODE))
        // The failure leaves the service discovering, not stopped.
        assertEquals(listOf(1), states())
    }

    @Test
    fun inetMasterIsReachedThroughTheGateAlone() {
        // inet combined with another type starts nothing, so no state is broadcast at all.
        command("STARTUP", "inet;lan")
        assertEquals(listOf<Int>(), states())

        // This gate checks another code and refuses the token, so the service goes from 1 back to
        // 0.
        System.setProperty(GateDialer.GATE_PROPERTY, Gate("another code").listen())
        command("STARTUP", "inet")
        await { states() == listOf(1, 0) }

        // Each Gate serves one connection, so a fresh gate is set before each STARTUP.
        System.setProperty(GateDialer.GATE_PROPERTY, Gate(CODE).listen())
        command("STARTUP", "inet")
        await { states() == listOf(1, 0, 1, 2) }
    }

    @Test
    fun autoProbesTheGateAfterFiveSeconds() {
        System.setProperty(GateDialer.GATE_PROPERTY, Gate(CODE).listen())
        command("STARTUP", "auto;lan")
        // auto delays the gate probe. At 4 s only discovering has been broadcast, and within the
        // next 4 s (8 s in total) the gate's master must have started the tunnel.
        Thread.sleep(4000)
        assertEquals(listOf(1), states())
        await(4) { states() == listOf(1, 2) }
        // Reaching the master through the gate also ends LAN discovery.
        assertTrue(lanListeners().isEmpty())
    }

    @Test
    fun masterAnsweringGarbageStopsTheService() {
        command("STARTUP", "lan")
        // Forty bytes 0..39 are not a reply the service accepts, so it must stop itself.
        service.attachControl({}, ByteArrayInputStream(ByteArray(40) { it.toByte() }), ByteArrayOutputStream())
        // Asserted without await, so attachControl must have read the reply and stopped before
        // returning.
        assertEquals(listOf(1, 0), states())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun shutdownWhenStartedDestroysTheTunnel() {
        command("STARTUP", "lan")
        // Connects to a stub master by hand rather than through discovery.
        val socket = Socket(InetAddress.getLoopbackAddress(), Master(CODE).listen())
        service.attachControl(socket, socket.getInputStream(), socket.getOutputStream())
        command("SHUTDOWN")
        // No await, so attachControl must reach started on this thread before SHUTDOWN.
        assertEquals(listOf(1, 2, 0), states())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // A second live tunnel answers -1 (see tunnelAndCipherRules), so 0 or more shows the old
        // one was destroyed.
        assertTrue("the tunnel is gone, so a new one can be made", service.createTunnel(0, "10.80.0.3", "") >= 0)
    }

    @Test
    fun shutdownWhileDiscoveringStopsEveryDiscovery() {
        System.setProperty(GateDialer.GATE_PROPERTY, Gate(CODE).listen())
        command("STARTUP", "auto;lan")
        // SHUTDOWN comes before auto's delayed gate probe would run.
        command("SHUTDOWN")
        assertTrue(lanListeners().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(listOf(1, 0), states())
        // 5500 ms passes the 5 s delay the test name gives auto, so a probe that was not cancelled
        // would have broadcast further states.
        Thread.sleep(5500)
        assertEquals("the gate probe is not made after the stop", listOf(1, 0), states())
    }

    @Test
    fun tunnelAndCipherRules() {
        assertTrue(service.createTunnel(0, "10.80.0.2", "") >= 0)
        // A second tunnel while the first still lives answers -1.
        assertEquals(-1, service.createTunnel(0, "10.80.0.2", ""))

        // A 32-byte key of 0..31. The 64-byte buffers leave room for whatever encrypt adds to the
        // 5 plaintext bytes.
        val key = ByteArray(32) { it.toByte() }
        val sealed = ByteArray(64)
        val opened = ByteArray(64)
        val n = service.encrypt(key, "hello".toByteArray(), 5, sealed)
        // decrypt answers the plaintext length, so the String covers exactly "hello".
        assertEquals("hello", String(opened, 0, service.decrypt(key, sealed, n, opened)))
        // Key byte 0 turns from 0 into 1, and decrypt must then throw rather than answer a count.
        key[0]++
        assertTrue(runCatching { service.decrypt(key, sealed, n, opened) }.isFailure)
    }
}
