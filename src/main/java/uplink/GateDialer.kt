/*
 * Connects by TCP to the host:port held in the GATE_PROPERTY system property, writes the token and
 * reads a single byte. Only 'Y' passes the socket to uplink.attachControl and answers 0. Any other
 * byte, end of stream or an IOException closes the socket and answers -1. dialing lets stop close
 * the socket from another thread while start is blocked.
 */
package uplink

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

/**
 * Reaches an inet master through the gate: sends a token derived from anyCode and, when the gate
 * answers yes, hands the connection on as the control channel. start blocks.
 */
class GateDialer(private val uplink: Uplink) : Lifecycle {
    @Volatile
    private var dialing: Socket? = null

    override fun start(anyCode: String): Int {
        val socket = Socket()
        dialing = socket
        try {
            val address = System.getProperty(GATE_PROPERTY, DEFAULT_GATE)
            // lastIndexOf leaves an IPv6 literal's colons in the host: "::1:7443" gives host "::1"
            // and port 7443.
            val split = address.lastIndexOf(':')
            // The connect timeout is 10000 ms, but the socket has no read timeout, so read waits
            // until the gate answers or stop closes the socket.
            socket.connect(InetSocketAddress(address.substring(0, split), address.substring(split + 1).toInt()), 10000)
            socket.getOutputStream().write(token(anyCode))
            // read gives -1 at end of stream, which also counts as a refusal.
            if (socket.getInputStream().read() == YES) {
                // Cleared before the hand-over, so a later stop cannot close a socket that uplink
                // now owns.
                dialing = null
                uplink.attachControl(socket, socket.getInputStream(), socket.getOutputStream())
                return 0
            }
            Log.w("UPLINKS", "the gate refused")
        } catch (e: IOException) {
            Log.w("UPLINKS", "gate dial failed", e)
        }
        dialing = null
        socket.close()
        return -1
    }

    override fun stop() {
        dialing?.close()
    }

    companion object {
        /** The system property that holds the gate's host:port. */
        const val GATE_PROPERTY = "uplinks.gate"
        /** No gate is known to these files: a deployment sets [GATE_PROPERTY]. */
        const val DEFAULT_GATE = "gate.invalid:7443"
        const val YES = 'Y'.code

        /** What the gate checks: SHA-256 of "gate:" + anyCode, 32 bytes. */
        fun token(anyCode: String): ByteArray = MessageDigest.getInstance("SHA-256").digest("gate:$anyCode".toByteArray())
    }
}
