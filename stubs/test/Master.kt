// Stand-in for the master, the peer that shares its uplink (not part of these files): it serves one
// control channel, reads the engine's request encrypted as the service does (AES-GCM, key and
// nonce from SHA-256 of anyCode) and answers "<request> <ipv4> <ipv6>" with the addresses it assigns.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class Master(anyCode: String, val ipv4: String = "10.80.0.2", val ipv6: String = "fd80::2") {
    private val key = MessageDigest.getInstance("SHA-256").digest(anyCode.toByteArray())

    private fun cipher(mode: Int) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, 0, 16, "AES"), GCMParameterSpec(128, key, 16, 12))
    }

    /** Answers one request on the channel. */
    fun serve(input: InputStream, output: OutputStream) {
        val buf = ByteArray(2048)
        val n = input.read(buf)
        if (n <= 0) return
        val request = String(cipher(Cipher.DECRYPT_MODE).doFinal(buf, 0, n))
        output.write(cipher(Cipher.ENCRYPT_MODE).doFinal("$request $ipv4 $ipv6".toByteArray()))
        output.flush()
    }

    /** Listens on 127.0.0.1 and serves the first connection on a thread; answers the port. */
    fun listen(): Int {
        val server = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { server.use { it.accept().use { s -> serve(s.getInputStream(), s.getOutputStream()) } } }
        return server.localPort
    }
}
