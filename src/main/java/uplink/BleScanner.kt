/*
 * Runs an LE scan filtered on SERVICE_UUID. The first result with at least two bytes of service
 * data stops the scan, and a new thread opens an insecure L2CAP channel to the PSM read from those
 * bytes and passes its streams to uplink.attachControl. scan holds the running scan and connecting
 * holds the socket still connecting, and stop clears and ends both, so stop may be called at any
 * point. start answers -1 only when the adapter gives no LE scanner.
 */
package uplink

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Finds the master by its Bluetooth LE advertisement, whose service data carries its L2CAP PSM
 * (two bytes, little endian), and hands on an L2CAP channel to it.
 */
@SuppressLint("MissingPermission")
class BleScanner(private val adapter: BluetoothAdapter, context: Context, private val uplink: Uplink) : Lifecycle {
    @Volatile
    private var scan: ScanCallback? = null
    @Volatile
    private var connecting: BluetoothSocket? = null

    override fun start(anyCode: String): Int {
        val scanner = adapter.bluetoothLeScanner ?: return -1
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val data = result.scanRecord?.getServiceData(SERVICE_UUID)
                // scan !== this drops results from a scan that was already stopped or replaced.
                // Because stop() runs before the connect begins, later results from this same scan
                // are dropped too.
                if (scan !== this || data == null || data.size < 2) return
                stop()
                // Example: service data 0x81 0x00 gives psm 129, and 0x01 0x10 gives 0x1001 =
                // 4097. The 0xff masks keep a byte above 0x7f from sign-extending.
                val psm = (data[0].toInt() and 0xff) or (data[1].toInt() and 0xff shl 8)
                // socket.connect blocks, so it runs off the scan callback's thread.
                thread { connect(result.device, psm) }
            }
        }
        scan = callback
        val filter = ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), callback)
        return 0
    }

    private fun connect(device: BluetoothDevice, psm: Int) {
        try {
            val socket = device.createInsecureL2capChannel(psm)
            // Held so that stop can close a socket that is still inside connect.
            connecting = socket
            socket.connect()
            connecting = null
            // connecting was cleared just before, so from here the socket is uplink's and stop no
            // longer closes it.
            uplink.attachControl(socket, socket.inputStream, socket.outputStream)
        } catch (e: IOException) {
            Log.w("UPLINKS", "bt connect failed", e)
        }
    }

    override fun stop() {
        // Clearing scan first makes the callback's scan !== this check reject results that are
        // still in flight.
        scan?.let {
            scan = null
            adapter.bluetoothLeScanner?.stopScan(it)
        }
        connecting?.let {
            connecting = null
            it.close()
        }
    }

    companion object {
        val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("6f1e0c52-2b7a-4c1e-9d3a-5e8b7a1c0d42")
    }
}
