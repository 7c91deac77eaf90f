/*
 * Each implementation's stop does nothing when nothing is running, so stop may follow any start.
 */
package uplink

/** A way to find the master; start answers 0 when it runs. */
interface Lifecycle {
    fun start(anyCode: String): Int
    fun stop()
}
