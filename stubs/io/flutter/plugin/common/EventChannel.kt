// Stand-in for the Flutter engine (not served here): a named stream of events to the Dart side. The
// Dart side starts and stops it with the method calls "listen" and "cancel"; each event travels as
// listOf(event), an error as listOf(code, message, details), the end of stream as null.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        var active: EventSink? = null
        MethodChannel(messenger, name).setMethodCallHandler { call, result ->
            when (call.method) {
                "listen" -> {
                    if (active != null) handler.onCancel(null)
                    val sink = object : EventSink {
                        private var ended = false
                        private fun send(envelope: Any?) {
                            if (ended || active !== this) return
                            if (envelope == null) ended = true
                            messenger.send(name, envelope)
                        }

                        override fun success(event: Any?) = send(listOf(event))
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            send(listOf(errorCode, errorMessage, errorDetails))
                        override fun endOfStream() = send(null)
                    }
                    active = sink
                    // An exception from onListen, or from onCancel below, leaves the call
                    // unanswered here; Flutter catches both and replies error("error", its
                    // message, null), and for onListen it first clears the active sink.
                    handler.onListen(call.arguments, sink)
                    result.success(null)
                }
                "cancel" -> {
                    if (active == null) {
                        result.error("error", "No active stream to cancel", null)
                    } else {
                        active = null
                        handler.onCancel(call.arguments)
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
