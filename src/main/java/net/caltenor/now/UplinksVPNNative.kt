/*
 * JNI entry points of the uplinks_now library, loaded on first use of the companion; each takes a
 * UplinksVPNCallback and returns an int status.
 */
package net.caltenor.now

class UplinksVPNNative {
    companion object {
        // Loads the 'uplinks_now' native library.
        init {
            System.loadLibrary("uplinks_now")
        }

        external fun startup(locode: String?, flags: Int, callback: UplinksVPNCallback?): Int
        external fun shutdown(): Int
        external fun anyPaired(locode: String?, multipath: Boolean, callback: UplinksVPNCallback?): Int
    }
}
