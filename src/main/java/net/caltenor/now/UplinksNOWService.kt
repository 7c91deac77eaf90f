/*
 * Android VPN service that runs discovery through the Lifecycle services registered in onCreate,
 * then hands the first control connection to the native VPN library and builds the tunnel it asks
 * for. onStartCommand starts discovery. The first service to call attachControl wins: all services
 * are stopped and native startup or anyPaired runs with this object as callback. The native side
 * then calls back into callMaster, createTunnel, encrypt, decrypt and setState. Every state change
 * is broadcast as one packed int.
 */
package net.caltenor.now

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.net.nsd.NsdManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import uplink.BleScanner
import uplink.ErrorCode
import uplink.GateDialer
import uplink.LanDiscovery
import uplink.Lifecycle
import uplink.State
import uplink.Uplink
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Timer
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class UplinksNOWService : VpnService(), UplinksVPNCallback, Uplink {
    private var controlSocket: Closeable? = null
    private var controlInput: InputStream? = null
    private var controlOutput: OutputStream? = null
    private var tunnelDescriptor: ParcelFileDescriptor? = null
    private var forceIpv6 = false

    /**
     * Written only through setStateAndBroadcast; MasterProbeTask reads it to decide whether
     * discovery is still running.
     */
    internal var state:State = State.stopped
        private set

    /**
     * Answers QUERY_STATE by re-sending the current state with force set, so a listener can learn
     * it without waiting for a change.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "net.caltenor.now.QUERY_STATE" -> setStateAndBroadcast(state, ErrorCode.noError, true)
            }
        }
    }

    /**
     * Broadcasts only on a real change unless force is set; the error goes into the broadcast but
     * is not stored.
     */
    private fun setStateAndBroadcast(newState:State, error:ErrorCode = ErrorCode.noError, force:Boolean = false) {
        if (newState != state) {
            state = newState
        } else if (!force) {
            return
        }
        val stateIntent = Intent("net.caltenor.now.STATE_NOTIFY")
        // State sits in the low byte and the error above it, e.g. state ordinal 2 with error
        // ordinal 3 gives 2+3*256=770; setState unpacks the same layout.
        val code= state.ordinal+error.ordinal*256
        stateIntent.putExtra("newState", code)
        sendBroadcast(stateIntent)
    }
    /**
     * Discovery services keyed "bt", "lan" and "inet", filled in onCreate; attachControl also uses
     * this map as its lock.
     */
    internal val services = HashMap<String, Lifecycle>()

    /**
     * When started, the native side is told to shut down and the final stop is left to its
     * setState callback; when discovering, services are stopped here directly; in any other state
     * nothing happens.
     */
    private fun shutdownServices() {
        if (state == State.started) {
            UplinksVPNNative.shutdown()
            Log.i("UPLINKS", "UplinksNOWService.shutdown " + state)
        } else if (state == State.discovering) {
            services.forEach { (_, m) ->
                m.stop()
            }
            setStateAndBroadcast(State.stopped)
            stopSelf()
        }
    }

    private var locode: String = ""
    /**
     * Bytes 0-15 are the AES key and bytes 16-27 the GCM IV used by encrypt and decrypt;
     * startDiscovery fills it from the SHA-256 of anyCode.
     */
    private var key = ByteArray(32)
    private fun probeInetMaster(anyCode: String) {
        // A non-zero start result counts as failure and ends discovery in stopped state.
        if (services["inet"]!!.start(anyCode) != 0) {
            setStateAndBroadcast(State.stopped)
        }
    }

    private fun startDiscovery(types: String, locode: String, anyCode: String, forceIpv6: Boolean) {
        // Only one discovery run at a time; calls in any other state are ignored.
        if (state != State.stopped) return
        val typesList = types.split(";")
        if (typesList.isNotEmpty()) {
            // "inet" cannot be combined with other types; such a list is ignored without any state
            // change.
            if (typesList.size > 1 && typesList.indexOf("inet") >= 0) {
                return;
            }
            val sha256 = MessageDigest.getInstance("SHA-256")
            val hash = sha256.digest(anyCode.toByteArray())
            // SHA-256 yields exactly 32 bytes, so the whole key is overwritten.
            hash.copyInto(key, 0, 0, key.size)
            this.locode = locode
            this.forceIpv6 = forceIpv6
            setStateAndBroadcast(State.discovering)
            // Inet alone runs probeInetMaster off the calling thread; otherwise each registered
            // service is started if its name appears in types.
            if (typesList.size == 1 && typesList[0] == "inet") {
                // start the inet master on a background thread
                Executors.newCachedThreadPool().execute{
                    probeInetMaster(anyCode);
                }
            } else {
                services.forEach { (name, service) ->
                    if (types.indexOf(name) >= 0) {
                        service.start(anyCode)
                    }
                }
                if (types.indexOf("auto") >= 0) {
                    // probe the inet master once after 5s
                    val timer = Timer()
                    timer.schedule(MasterProbeTask(timer, this, anyCode), 5000, 5000)
                }
            }
        }
    }

    /**
     * Only the first connection offered while discovering is kept, checked under the services
     * lock; any later or unexpected one is closed and dropped.
     */
    override fun attachControl(closeable: Closeable, inputStream: InputStream, outputStream: OutputStream) {
        synchronized(services) {
            if (state != State.discovering || controlSocket != null || controlInput != null || controlOutput != null) {
                try {
                    closeable.close()
                } catch (e: Exception) {
                }
                return
            }
            controlSocket = closeable
            controlInput = inputStream
            controlOutput = outputStream
        }
        // Discovery stops once a control connection is held, before the native library starts
        // using it.
        services.forEach { (_, service) ->
            service.stop()
        }
        var v: Int
        // forceIpv6 selects startup with flags 0, otherwise anyPaired with multipath false; both
        // return 0 on success.
        if (forceIpv6) {
            v = UplinksVPNNative.startup(locode, 0, this)
            Log.i("UPLINKS", "UplinksVPNNative.startup return " + v);
        } else {
            v = UplinksVPNNative.anyPaired(locode, false, this)
            Log.i("UPLINKS", "UplinksVPNNative.anyPaired return " + v);
        }
        // On failure the control connection is released and the service stops itself.
        if (v != 0) {
            controlSocket?.close()
            controlSocket = null;
            controlInput = null
            controlOutput = null
            setStateAndBroadcast(State.stopped)
            stopSelf()
        }
    }

    /**
     * Runs one exchange: encrypt the first inLen bytes of req, write them, take one read of up to
     * 2048 bytes as the reply and decrypt it into res, returning the plaintext length. inLen 0 or
     * any exception closes and clears the connection, and every failure returns -1.
     */
    override fun callMaster(req: ByteArray, inLen: Int, res: ByteArray): Int {
        if (controlSocket !== null && controlInput !== null && controlOutput != null) {
            if (inLen != 0) {
                try {
                    // The ciphertext is inLen plus the 16-byte tag, so a request over 2032 bytes
                    // throws and ends in the -1 path.
                    val buf = ByteArray(2048)
                    val s = encrypt(key, req, inLen, buf)
                    controlOutput!!.write(buf, 0, s)
                    val r = controlInput!!.read(buf, 0, 2048)
                    return decrypt(key, buf, r, res)
                } catch (t: Exception) {
                    controlSocket?.close()
                }
            } else {
                controlSocket?.close()
            }
            controlSocket = null;
            controlInput = null
            controlOutput = null
            return -1
        }
        return -1
    }

    /**
     * Builds the VPN interface only once; a second call while one is open returns -1. An empty
     * ipv4 or ipv6 string leaves that family with no address and no default route.
     */
    override fun createTunnel(descriptor: Int, ipv4: String, ipv6: String): Int {
        if (tunnelDescriptor != null) {
            Log.e("UPLINKS", "createTunnel: tunnel already existed");
            return -1;
        } else {
            val builder = Builder()
            if (ipv4.isNotEmpty()) {
                builder.addAddress(ipv4, 32)
                builder.addRoute("0.0.0.0", 0)
            }
            if (ipv6.isNotEmpty()) {
                builder.addAddress(ipv6, 128)
                builder.addRoute("::0", 0)
            }
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
            builder.setSession("Uplinks");
            builder.setMtu(1300);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // mark the tunnel as not metered
                builder.setMetered(false)
            }
            tunnelDescriptor = builder.establish()
            return if (tunnelDescriptor != null) {
                Log.i("UPLINKS", "createTunnel: successes " + tunnelDescriptor!!.fd)
                // A non-zero descriptor is protected so its own traffic bypasses the tunnel; the
                // tunnel fd is returned.
                if (descriptor != 0) {
                    this.protect(descriptor)
                }
                tunnelDescriptor!!.fd
            } else {
                Log.e("UPLINKS", "createTunnel: failed");
                -1
            }
        }
    }

    override fun decrypt(key: ByteArray, inBuf: ByteArray, inLen: Int, outBuf: ByteArray): Int {
        // Key and IV are split the same way as in encrypt; doFinal throws if the 16-byte tag does
        // not verify.
        val sKey = SecretKeySpec(key.sliceArray(0 until 16), "AES")
        val iv = key.sliceArray(16 until 16+12)
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, sKey, spec)
        // Returns the plaintext length, inLen minus 16, e.g. a 116-byte reply gives 100.
        return cipher.doFinal(inBuf, 0, inLen, outBuf)
    }

    override fun destroyTunnel() {
        Log.i("UPLINKS", "destroyTunnel");
        tunnelDescriptor?.close()
        // Clearing the field lets createTunnel build a new tunnel later.
        tunnelDescriptor =null;
    }

    override fun encodeBase64(buf: ByteArray, size: Int): String {
        // NO_WRAP keeps the output on one line for the native caller.
        return Base64.encodeToString(buf, 0, size, Base64.NO_WRAP)
    }

    override fun encrypt(key: ByteArray, inBuf: ByteArray, inLen: Int, outBuf: ByteArray): Int {
        val sKey = SecretKeySpec(key.sliceArray(0 until 16), "AES")
        val iv = key.sliceArray(16 until 16+12)
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.ENCRYPT_MODE, sKey, spec)
        // Output is inLen plus the 16-byte tag, e.g. 100 bytes in gives 116 out.
        return cipher.doFinal(inBuf, 0, inLen, outBuf)
    }

    /**
     * Registers the QUERY_STATE receiver, marked exported on API 33 and up where a flag can be
     * passed. Then fills services: "bt" and "lan" only if their system service exists, "inet"
     * always.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate() {
        Log.d("UPLINKS", "UplinksNOWService.onCreate");
        super.onCreate()
        val filter = IntentFilter()
        filter.addAction("net.caltenor.now.QUERY_STATE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        // build services
        ContextCompat.getSystemService(this, BluetoothManager::class.java)?.let {
            services["bt"] = BleScanner(it.adapter, this, this)
        }
        ContextCompat.getSystemService(this, NsdManager::class.java)?.let {
            services["lan"] = LanDiscovery(it, this);
        }
        services["inet"] = GateDialer(this);
    }

    override fun onDestroy() {
        Log.d("UPLINKS", "UplinksNOWService.onDestroy");
        super.onDestroy()
        // Matches the registration made in onCreate.
        unregisterReceiver(stateReceiver)
    }

    /**
     * STARTUP needs the types, locod and anyCode extras, and !! throws if one is missing; it also
     * asks to be restarted if killed. SHUTDOWN and unknown actions return START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("UPLINKS", "UplinksNOWService.onStartCommand " + intent?.action)
        when (intent?.action) {
            "net.caltenor.now.STARTUP" -> {
                startDiscovery(
                    intent.getStringExtra("types")!!,
                    intent.getStringExtra("locod")!!,
                    intent.getStringExtra("anyCode")!!,
                    intent.getBooleanExtra("forceIPV6",false)
                )
                return START_STICKY
            }
            "net.caltenor.now.SHUTDOWN" -> {
                shutdownServices()
            }
        }
        return START_NOT_STICKY
    }

    override fun randBytes(buffer: ByteArray, size: Int) {
        // Fills only the first size bytes of buffer.
        kotlin.random.Random.nextBytes(buffer, 0, size);
    }

    /**
     * Native callback using the broadcast's packed layout, e.g. 513 gives error 2 and state 1.
     */
    override fun setState(newState: Int) {
        val error = newState/256
        val state = newState%256

        Log.i("UPLINKS", "setState: " + state+" "+error);

        setStateAndBroadcast(State.values()[state], ErrorCode.values()[error], false)
        // Stopped from the native side also shuts the native side down and ends the service.
        if (state == State.stopped.ordinal) {
            UplinksVPNNative.shutdown()
            stopSelf()
        }
    }
}
