/*
 * Timer task that tries the inet master once if the service is still discovering, and stops every
 * discovery service when that start returns 0.
 */
package net.caltenor.now

import android.util.Log
import uplink.State
import java.util.Timer
import java.util.TimerTask

internal class MasterProbeTask(private val timer:Timer, private val service:UplinksNOWService, private val anyCode:String) : TimerTask() {
    override fun run() {
        // Cancelling the timer first makes the periodic schedule fire only once.
        timer.cancel()
        if (service.state == State.discovering) {
            val inetMaster = service.services["inet"]
            Log.i("UPLINKS", "try inet master")
            if (inetMaster!!.start(anyCode) == 0) {
                service.services.values.forEach { lifecycle ->
                    lifecycle.stop()
                }
            }
        }
    }
}
