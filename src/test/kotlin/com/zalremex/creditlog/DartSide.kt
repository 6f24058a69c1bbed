/*
 * Plays the Dart end of the channel in tests. call puts a method name and argument pairs in a
 * MethodCall and sends it on the activity's binary messenger under the channel name, with a fresh
 * Reply receiving the result. Reply records which of the three outcomes arrived, through submit.
 * Its toString renders the outcome for printing, showing (no reply) while the call is still
 * pending.
 */
package com.zalremex.creditlog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/** The Dart side's part: a reply to one call on the channel; as in Flutter, a second reply throws. */
class Reply : MethodChannel.Result {
    var replied = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    private fun submit() {
        check(!replied) { "Reply already submitted" }
        replied = true
    }

    override fun success(result: Any?) {
        submit()
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        submit()
        this.errorCode = errorCode
        // An error keeps its message in value, so toString prints the code, then the message.
        value = errorMessage
    }

    override fun notImplemented() {
        submit()
        notImplemented = true
    }

    override fun toString() = when {
        !replied -> "(no reply)"
        notImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $value"
        else -> "success: $value"
    }
}

/** Starts the program as Android does: MainActivity created, started and resumed. */
fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call from the Dart side on MainActivity's channel. */
fun MainActivity.call(method: String, vararg arguments: Pair<String, Any?>): Reply = Reply().also {
    flutterEngine!!.dartExecutor.binaryMessenger
        .send("com.zalremex.creditlog/native", MethodCall(method, mapOf(*arguments)), it)
}
