/*
 * Only signatures appear here. As UplinksNOWServiceTest uses them, encrypt and decrypt write into
 * outBuf and answer its byte count, and a second createTunnel answers -1.
 */
package net.caltenor.now

/** What the native engine calls back. */
interface UplinksVPNCallback {
    fun callMaster(req: ByteArray, inLen: Int, res: ByteArray): Int
    fun createTunnel(descriptor: Int, ipv4: String, ipv6: String): Int
    fun decrypt(key: ByteArray, inBuf: ByteArray, inLen: Int, outBuf: ByteArray): Int
    fun destroyTunnel()
    fun encodeBase64(buf: ByteArray, size: Int): String
    fun encrypt(key: ByteArray, inBuf: ByteArray, inLen: Int, outBuf: ByteArray): Int
    fun randBytes(buffer: ByteArray, size: Int)
    fun setState(newState: Int)
}
