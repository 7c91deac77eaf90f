// Stand-in for the gate (a server these files cannot reach): it listens on 127.0.0.1, checks the
// 32-byte token that uplink.GateDialer sends against the anyCode it was given, answers 'Y' or 'N',
// and on yes serves as the master on that connection.
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import uplink.GateDialer
import kotlin.concurrent.thread

class Gate(private val anyCode: String) {
    private val master = Master(anyCode)

    /** Serves the first connection on a thread; answers "127.0.0.1:port", the setting's form. */
    fun listen(): String {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            server.use { it.accept().use { s ->
                val yes = MessageDigest.isEqual(s.getInputStream().readNBytes(32), GateDialer.token(anyCode))
                s.getOutputStream().write(if (yes) GateDialer.YES else 'N'.code)
                if (yes) master.serve(s.getInputStream(), s.getOutputStream())
            } }
        }
        return "127.0.0.1:${server.localPort}"
    }
}
