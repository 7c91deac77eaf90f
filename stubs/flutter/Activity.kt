// Stands in for the Flutter engine (not served): only what uplink.TunnelPlugin uses. The host
// delivers activity and permission results through the binding, as the engine does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    private val permissionsResultListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) { activityResultListeners.add(listener) }
    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) { activityResultListeners.remove(listener) }
    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) { permissionsResultListeners.add(listener) }
    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) { permissionsResultListeners.remove(listener) }

    /**
     * any stops at the first listener that answers true, so later listeners are not called.
     * Flutter's binding calls every listener.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        permissionsResultListeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
