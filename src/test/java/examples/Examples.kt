/*
 * PluginExample plays the Flutter host. It points the gate property at a loopback Gate stub, sends
 * startup for inet, grants VPN consent, and builds the service from the intent the plug-in
 * started. It then idles the main looper until each call to Dart has arrived before sending query
 * and shutdown. RandomExample prints draws from both random sources and shows addSuppressed
 * attaching an exception to its cause.
 */
package examples

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import net.caltenor.now.UplinksNOWService
import net.caltenor.now.await
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import random.platform.ThreadLocalRandomSource
import stubs.Gate
import uplink.GateDialer
import uplink.ServiceType
import uplink.State
import uplink.TunnelPlugin
import util.errors.SuppressionUtils

/** Does the Flutter host's part: startup with the inet master, query and shutdown. */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        // Set before startup so that the service's GateDialer reads the stub's address.
        // Gate("example") accepts only the anyCode "example" that startup passes.
        System.setProperty(GateDialer.GATE_PROPERTY, Gate("example").listen())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var heard = 0
        val messenger = BinaryMessenger { _, call ->
            heard++
            println("Dart hears ${call.method}: ${State.values()[call.arguments as Int % 256]}")
        }
        val plugin = TunnelPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.application, messenger))
        val binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(binding)
        fun call(method: String, arguments: Any? = null) =
            println("$method answers ${messenger.send("uplinks/now", method, arguments)}")
        // Calls to Dart are posted to the main looper, so it is idled on each poll until heard
        // reaches count.
        fun hear(count: Int) = await { shadowOf(Looper.getMainLooper()).idle(); heard >= count }

        // The arguments are the ServiceType ordinal, locod, anyCode and forceIPV6, the order
        // TunnelPluginTest checks against the service intent's extras.
        call("startup", arrayListOf(ServiceType.inet.ordinal, "SE", "example", false))
        // This is the VPN consent activity the plug-in launched. Answering it with RESULT_OK
        // through the binding lets the plug-in start the service.
        val consent = shadowOf(activity).nextStartedActivityForResult
        binding.onActivityResult(consent.requestCode, Activity.RESULT_OK, null)
        // Robolectric only records started services, so the example builds one from the recorded
        // intent and delivers it as start 1.
        val service = Robolectric.buildService(UplinksNOWService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)
        // Two calls are expected: discovering, then started once the gate's master has answered.
        hear(2)
        call("query")
        hear(3)
        call("shutdown")
        // SHUTDOWN reaches the same service instance as a second start command with startId 2.
        service.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        hear(4)
    }
}

/** Numbers from the library's random sources, and a suppressed exception. */
@RunWith(RobolectricTestRunner::class)
class RandomExample {
    @Test
    fun run() {
        val utils = SuppressionUtils()
        println("newRandom: " + List(5) { utils.newRandom().nextInt(100) })
        println("ThreadLocalRandomSource: " + List(5) { ThreadLocalRandomSource().nextInt(100) })
        val cause = IllegalStateException("cause")
        utils.addSuppressed(cause, RuntimeException("added"))
        // Prints the added RuntimeException, now listed among cause's suppressed exceptions.
        println("suppressed: " + cause.suppressed.toList())
    }
}
