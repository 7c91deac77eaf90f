// Robolectric shadow of VpnService.Builder (its address parsing cannot run on the JVM): it keeps
// the addresses, takes routes and DNS servers as given, and establish gives one end of a pipe.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    val addresses = ArrayList<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses.add("$address/$prefixLength") }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    /**
     * Never returns null, unlike Android when the app is not prepared; the write end is closed, so
     * reads see end of stream.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }.also { established = this }

    companion object {
        /** The builder whose establish ran last. */
        @Volatile
        var established: ShadowVpnServiceBuilder? = null
    }
}
