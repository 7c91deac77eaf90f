/*
 * start begins DNS-SD discovery of SERVICE_TYPE. Each service found is resolved by a Resolver tied
 * to that discovery's listener, and each resolved service is connected on a new thread, with its
 * socket passed to uplink.attachControl. discovery holds the current listener, and stop or a
 * failed start clears it. A resolve that arrives afterwards finds its listener no longer current
 * and is dropped.
 */
package uplink

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.IOException
import java.net.Socket
import kotlin.concurrent.thread

/** Finds the master on the local network by DNS-SD and hands on a TCP control channel to it. */
class LanDiscovery(private val nsdManager: NsdManager, private val uplink: Uplink) : Lifecycle {
    @Volatile
    private var discovery: NsdManager.DiscoveryListener? = null

    override fun start(anyCode: String): Int {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Every found service is resolved, so more than one channel may reach
                // attachControl. UplinksNOWServiceTest expects the service to close any later one.
                nsdManager.resolveService(serviceInfo, Resolver(this))
            }
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w("UPLINKS", "lan discovery failed $errorCode")
                // Clearing discovery makes stop skip stopServiceDiscovery and drops any resolve
                // still pending for this listener.
                discovery = null
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discovery = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        return 0
    }

    override fun stop() {
        discovery?.let {
            discovery = null
            nsdManager.stopServiceDiscovery(it)
        }
    }

    /**
     * Remembers which discovery found the service; as an inner class it reads the current
     * discovery to compare.
     */
    private inner class Resolver(private val listener: NsdManager.DiscoveryListener) : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.w("UPLINKS", "lan resolve failed $errorCode")
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            // A resolve can land after stop or after a restart, and the identity check drops it in
            // both cases.
            if (discovery !== listener) return
            // Socket's constructor connects and blocks, so the connect runs on its own thread
            // rather than on the NSD callback.
            thread {
                try {
                    // No connect timeout is set, so this thread waits as long as the system's TCP
                    // connect does.
                    val socket = Socket(serviceInfo.host, serviceInfo.port)
                    uplink.attachControl(socket, socket.getInputStream(), socket.getOutputStream())
                } catch (e: IOException) {
                    Log.w("UPLINKS", "lan connect failed", e)
                }
            }
        }
    }

    companion object {
        const val SERVICE_TYPE = "_uplinks._tcp"
    }
}
