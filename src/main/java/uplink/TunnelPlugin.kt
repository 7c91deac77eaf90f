/*
 * Connects a Flutter method channel named "uplinks/now" to an Android tunnel service. A "startup"
 * call first asks for runtime permissions one at a time, then gets VPN consent through
 * VpnService.prepare, then starts the service with an intent. "shutdown" sends the service an
 * intent and "query" sends a broadcast. Permission and activity results come back through the
 * registered listeners, which resume the stored callbacks, so pendingPermissions,
 * permissionCallback and vpnCallback are state shared between onMethodCall and those listeners. A
 * broadcast receiver forwards state notifications to Dart as "stateChanged". onAttachedToEngine
 * and onAttachedToActivity must run before any of this, because they set the lateinit fields.
 */
package uplink

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityCompat.startActivityForResult
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import net.caltenor.now.UplinksNOWService

class TunnelPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
  PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener {
  private lateinit var context: Context
  private lateinit var methodChannel: MethodChannel
  private lateinit var activityBinding: ActivityPluginBinding
  /**
   * Set by each startup call and invoked either from onActivityResult or directly when no consent
   * is needed; it is never cleared, so a later result with the same request code runs the last
   * callback again.
   */
  private var vpnCallback: ((Boolean) -> Unit)? = null
  private var permissionCallback: ((Boolean) -> Unit)? = null
  /**
   * Incremented for every permission request, so onRequestPermissionsResult accepts only the
   * answer to the most recent request.
   */
  private var permissionRequestCode = 0

  private val stateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        "net.caltenor.now.STATE_NOTIFY" -> {
          // Defaults to 0 when the extra is missing; the int goes to Dart unchanged.
          val state = intent.getIntExtra("newState", 0)
          methodChannel.invokeMethod("stateChanged", state)
        }
      }
    }
  }

  /**
   * Queue of permissions still to ask for; the head is the one currently being requested.
   */
  private val pendingPermissions = mutableListOf<String>()
  /**
   * Requests only the queue head; when the queue is empty it reports success once and drops the
   * callback so it cannot fire twice.
   */
  private fun requestNextPermission() {
    if( pendingPermissions.isEmpty() ){
      permissionCallback?.invoke(true)
      permissionCallback = null
      return
    }
    val perm = pendingPermissions[0]
    ActivityCompat.requestPermissions(activityBinding.activity, arrayOf(perm), ++permissionRequestCode)
  }
  /**
   * Skips permissions already granted or already queued, so an empty or fully granted list reaches
   * callback(true) at once through requestNextPermission; any earlier callback is overwritten.
   */
  private fun ensurePermissions( permissions : List<String>, callback: (Boolean) -> Unit){
    for( perm in permissions ){
      if( ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED && pendingPermissions.indexOf(perm) < 0)
        pendingPermissions.add(perm)
    }
    permissionCallback = callback
    requestNextPermission()

  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ): Boolean {
    // Each guard returns false so results meant for other listeners pass through; a result is
    // handled only if it answers exactly one permission that matches the queue head.
    if( permissionRequestCode != requestCode )
      return false
    else if( pendingPermissions.isEmpty() )
      return false
    else if( permissions.size != grantResults.size || permissions.size != 1 )
      return false
    else if( pendingPermissions[0] != permissions[0] )
      return false
    if( grantResults[0] == PackageManager.PERMISSION_GRANTED ){
      pendingPermissions.removeAt(0)
      requestNextPermission()
    } else {
      Log.w("TUNNEL_PLUGIN", "permission not granted ${pendingPermissions[0]}")
      permissionCallback?.invoke(false)
      pendingPermissions.clear()
    }
    return true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Only the VPN consent request code that startup passes to startActivityForResult is handled
    // here.
    if( requestCode != 10100606 ) return false
    vpnCallback?.invoke(resultCode == Activity.RESULT_OK)
    return true
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // The receiver was registered on this activity, so it is unregistered from the same activity
    // before the activity goes away.
    activityBinding.activity.unregisterReceiver(stateReceiver)
    activityBinding.removeActivityResultListener(this)
    activityBinding.removeRequestPermissionsResultListener(this)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "uplinks/now")
    methodChannel.setMethodCallHandler(this)
  }

  @SuppressLint("UnspecifiedRegisterReceiverFlag")
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    binding.addActivityResultListener(this)
    binding.addRequestPermissionsResultListener(this)
    val filter = IntentFilter("net.caltenor.now.STATE_NOTIFY")
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of stateReceiver.
    ContextCompat.registerReceiver(
      activityBinding.activity,
      stateReceiver, filter,
      ContextCompat.RECEIVER_NOT_EXPORTED)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method){
      "startup" -> {
        // Expects [service type ordinal, locode, anyCode, forceIPV6]; a list of the wrong size
        // returns -1 with no side effects.
        val args = call.arguments as ArrayList<*>
        if( args.size != 4 ){
          result.success(-1)
        } else {
          val serviceType = args[0] as Int
          val locode = args[1] as String
          val anyCode = args[2] as String
          val forceIPV6 = args[3] as Boolean
          val requiredPerms = mutableListOf<String>()
          // Example: bt or auto on SDK 31 or higher asks for scan, connect and fine location; on
          // 29–30 only fine location; below 29 the list stays empty.
          if( serviceType == ServiceType.bt.ordinal || serviceType == ServiceType.auto.ordinal ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
              if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
                requiredPerms.add(Manifest.permission.BLUETOOTH_SCAN)
                requiredPerms.add(Manifest.permission.BLUETOOTH_CONNECT)
              }
              requiredPerms.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
          }
          // The callback runs later, but success(0) below is sent at once, so 0 only means the
          // call was accepted.
          this.ensurePermissions(requiredPerms, { permResult ->
            if (!permResult && serviceType == ServiceType.bt.ordinal) {
              // bluetooth-only mode cannot run without its permissions
            } else {
              // When success is false, meaning consent was declined, nothing is started.
              this.vpnCallback = { success ->
                if (success) {
                  val activity = activityBinding.activity
                  // serviceType is an ordinal. For auto with permissions granted this gives
                  // "auto;bt;lan", and without them "auto;lan".
                  var typeList = ServiceType.values()[serviceType].name
                  if (serviceType == ServiceType.auto.ordinal) {
                    if (permResult)
                      typeList += ";bt"
                    typeList += ";lan"
                  }

                  val intent = Intent(activity, UplinksNOWService::class.java)
                  intent.action = "net.caltenor.now.STARTUP"
                  intent.putExtra("types", typeList)
                  intent.putExtra("locod", locode)
                  intent.putExtra("anyCode", anyCode)
                  intent.putExtra("forceIPV6", forceIPV6)
                  activity.startService(intent)
                }
              }

              // Returns null when consent was already given, in which case the callback runs
              // directly with true.
              val vpnPrepareIntent = VpnService.prepare(activityBinding.activity)
              if (vpnPrepareIntent != null) {
                startActivityForResult(
                  activityBinding.activity,
                  vpnPrepareIntent,
                  10100606,
                  null
                )
              } else {
                this.vpnCallback?.invoke(true)
              }
            }
          })
          result.success(0)
        }
      }
      "shutdown" -> {
        val activity = activityBinding.activity
        val intent = Intent(activity, UplinksNOWService::class.java)
        intent.action = "net.caltenor.now.SHUTDOWN"
        // Any exception from startService is swallowed, so Dart always receives 0.
        try { activity.startService(intent) } catch( ex: Exception ){ }
        result.success(0)
      }
      "query" -> {
        // Sent as an implicit broadcast; any STATE_NOTIFY sent in reply reaches Dart through
        // stateReceiver.
        val intent = Intent("net.caltenor.now.QUERY_STATE")
        activityBinding.activity.sendBroadcast(intent)
        result.success(0)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared here; the receiver and listeners are released on activity
    // detach.
    methodChannel.setMethodCallHandler(null)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Registers the listeners and receiver again on the recreated activity.
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // Same cleanup as for a configuration change.
    onDetachedFromActivityForConfigChanges()
  }
}
