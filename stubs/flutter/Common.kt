// Stands in for the Flutter engine (not served): only what uplink.TunnelPlugin uses. Method calls
// cross as objects; the host sends them with BinaryMessenger.send and hears the plug-in's calls to
// Dart through toDart.
package io.flutter.plugin.common

import android.content.Intent

class BinaryMessenger(val toDart: (channel: String, call: MethodCall) -> Unit) {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls the channel's handler and answers what it gave: its value, or [NOT_IMPLEMENTED]. */
    fun send(channel: String, method: String, arguments: Any?): Any? {
        // answer is read as soon as onMethodCall returns, so a reply given later is lost. A
        // Flutter reply arrives asynchronously.
        var answer: Any? = null
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Has no error method, unlike Flutter's MethodChannel.Result.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, MethodCall(method, arguments))
}

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
