/*
 * BleScanner and LanDiscovery call it from threads they start. closeable ends the channel whose
 * streams are passed.
 */
package uplink

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** Takes the control channel to the master that a discovery has found. */
interface Uplink {
    fun attachControl(closeable: Closeable, inputStream: InputStream, outputStream: OutputStream)
}
