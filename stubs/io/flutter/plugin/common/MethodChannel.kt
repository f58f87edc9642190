// Stand-in for the Flutter engine (not served here): a named channel of method calls from the Dart side.
// A reply travels as listOf(value) for success, listOf(code, message, details) for an error and null
// for not implemented.
package io.flutter.plugin.common

import android.util.Log

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // An exception from onMethodCall propagates here with no reply, whereas Flutter
            // catches it and replies an error with code "error", its message and its stack trace.
            BinaryMessenger.BinaryMessageHandler { message, reply -> it.onMethodCall(message as MethodCall, Reply(name, reply)) }
        })
    }

    /** One answer a call: as in Flutter, a second one is dropped. */
    private class Reply(private val name: String, private val reply: BinaryMessenger.BinaryReply) : Result {
        private var answered = false

        private fun send(envelope: Any?) {
            if (answered) {
                Log.w("MethodChannel", "$name: a second reply to one call was dropped")
                return
            }
            answered = true
            reply.reply(envelope)
        }

        override fun success(result: Any?) = send(listOf(result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            send(listOf(errorCode, errorMessage, errorDetails))
        override fun notImplemented() = send(null)
    }
}
