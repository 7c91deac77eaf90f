package net.caltenor.now

import android.util.Log
import uplink.State
import java.util.Timer
import java.util.TimerTask

internal class MasterProbeTask(private val timer:Timer, private val service:UplinksNOWService, private val anyCode:String) : TimerTask() {
    override fun run() {
        timer.cancel()
        if (UplinksNOWService.getState(service) == State.discovering) {
            val m = UplinksNOWService.getServices(service)["inet"]
            Log.i("UPLINKS", "try inet master")
            if (m!!.start(anyCode) == 0) {
                UplinksNOWService.getServices(service).values.forEach { lifecycle ->
                    lifecycle.stop()
                }
            }
        }
    }
}
