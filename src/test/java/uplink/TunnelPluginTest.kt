/*
 * Exercises TunnelPlugin through the Flutter stubs. Calls go in with messenger.send on
 * "uplinks/now", and every call the plug-in makes to Dart lands in toDart. Permission requests,
 * the VPN consent activity and the started service intent are read from Robolectric's shadow
 * activity and answered through the binding, as the engine would deliver them. Together the tests
 * fix the startup order: check arguments, ask each permission in turn, ask consent, then start
 * UplinksNOWService with the chosen types.
 */
package uplink

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import net.caltenor.now.UplinksNOWService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val toDart = ArrayList<MethodCall>()
    private val messenger = BinaryMessenger { _, call -> toDart.add(call) }
    private val binding = ActivityPluginBinding(activity)

    private val plugin = TunnelPlugin()

    init {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.application, messenger))
        // Engine first, then activity, the order in which Flutter attaches a plug-in.
        plugin.onAttachedToActivity(binding)
    }

    private fun call(method: String, arguments: Any? = null) = messenger.send("uplinks/now", method, arguments)

    /**
     * startup must answer 0 at once, before any permission or consent has been answered.
     */
    private fun startup(type: ServiceType) = assertEquals(0, call("startup", arrayListOf(type.ordinal, "SE", "code", false)))

    /** Answers the pending permission request; gives the permission that was asked. */
    private fun answerPermission(granted: Boolean, requestCode: Int? = null): String {
        // The most recent request. Each request is expected to hold exactly one permission, which
        // single() enforces.
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // requestCode lets a test reply under a code other than the pending request's.
        binding.onRequestPermissionsResult(requestCode ?: request.requestCode, request.requestedPermissions, intArrayOf(result))
        return request.requestedPermissions.single()
    }

    /**
     * nextStartedActivityForResult takes the intent off the shadow's queue, so each call answers
     * the next consent.
     */
    private fun answerConsent(resultCode: Int) =
        binding.onActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, resultCode, null)

    /**
     * null when no service has been started. Each read also takes the intent off the queue.
     */
    private fun startedTypes() = shadowOf(activity).nextStartedService?.getStringExtra("types")

    @Test
    fun startupWithWrongArgumentCountAnswersMinusOne() {
        // Three arguments instead of four answer -1, and no consent is asked.
        assertEquals(-1, call("startup", arrayListOf(0, "SE", "code")))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun autoAsksEachPermissionThenConsentAndStarts() {
        startup(ServiceType.auto)
        // auto asks BLUETOOTH_SCAN, BLUETOOTH_CONNECT and ACCESS_FINE_LOCATION in turn, each only
        // after the previous one is granted.
        assertEquals(BLUETOOTH_SCAN, answerPermission(true))
        // A denial under request code 1, which is not the pending code, is ignored. The same
        // BLUETOOTH_CONNECT request stays pending and is the one answered next.
        assertEquals("a stale reply is ignored", BLUETOOTH_CONNECT, answerPermission(false, requestCode = 1))
        assertEquals(BLUETOOTH_CONNECT, answerPermission(true))
        assertEquals(ACCESS_FINE_LOCATION, answerPermission(true))
        // With every permission granted, bt joins the types as auto;bt;lan.
        answerConsent(Activity.RESULT_OK)

        val intent = shadowOf(activity).nextStartedService
        assertEquals(UplinksNOWService::class.java.name, intent.component!!.className)
        // getBooleanExtra defaults to true here, so reading false shows the plug-in passed
        // forceIPV6.
        assertEquals(listOf("net.caltenor.now.STARTUP", "auto;bt;lan", "SE", "code", false), listOf(intent.action,
            intent.getStringExtra("types"), intent.getStringExtra("locod"), intent.getStringExtra("anyCode"), intent.getBooleanExtra("forceIPV6", true)))
    }

    @Test
    fun refusedPermissionsLeaveAutoWithoutBluetoothAndBtNotStarted() {
        startup(ServiceType.auto)
        // One denial ends the asking: consent follows at once, and bt is left out, giving
        // auto;lan.
        answerPermission(false)
        answerConsent(Activity.RESULT_OK)
        assertEquals("auto;lan", startedTypes())

        // For bt alone a denial starts no service.
        startup(ServiceType.bt)
        answerPermission(false)
        assertNull(startedTypes())
    }

    @Test
    fun declinedVpnConsentStartsNothing() {
        startup(ServiceType.lan)
        // A cancelled consent means no service intent follows.
        answerConsent(Activity.RESULT_CANCELED)
        assertNull(startedTypes())
    }

    @Test
    fun shutdownQueryAndUnknownMethods() {
        // With a service created but never started, query's report to Dart is stateChanged with 0,
        // stopped.
        Robolectric.buildService(UplinksNOWService::class.java).create()
        assertEquals(0, call("shutdown"))
        assertEquals("net.caltenor.now.SHUTDOWN", shadowOf(activity).nextStartedService.action)
        assertEquals(0, call("query"))
        // The report reaches toDart only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        plugin.onDetachedFromActivityForConfigChanges()
        // The reattached binding must still carry query's report to Dart.
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity))
        call("query")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("and again after a configuration change", listOf("stateChanged" to 0, "stateChanged" to 0), toDart.map { it.method to it.arguments })
        // A method the plug-in does not know answers notImplemented.
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call("connect"))
    }
}
