// Stand-in for Flutter's method channels: the messenger hands a MethodCall from the Dart side to
// the handler set for the channel's name and the reply comes back through MethodChannel.Result.
package io.flutter.plugin.common

import android.util.Log

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side's call; as in Flutter, a handler's exception comes back as an error reply. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            // Calls and replies pass as objects with no codec, so values that Flutter's standard
            // codec would reject are not caught here.
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, Log.getStackTraceString(e))
        }
    }
}
