// Stand-in for the Flutter engine (not served here): the engine's messenger. Beside the platform side's
// BinaryMessenger, it offers the Dart side's end to the start and the tests: invokeMethod, listen and
// cancel, as Dart code would call them.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val platformHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        val handler = dartHandlers[channel]
        // Delivers the message and its reply at once on the calling thread, whereas Flutter passes
        // it through the engine and replies later.
        if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** The Dart side calls [method] on [channel]; [result] gets the answer (not implemented when no handler is set). */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = platformHandlers[channel]
        if (handler == null) {
            result.notImplemented()
            return
        }
        // The platform handler runs here on the caller's thread, whereas Flutter delivers the Dart
        // side's messages on the platform's main thread.
        handler.onMessage(MethodCall(method, arguments)) { open(it, result::notImplemented, result::success, result::error) }
    }

    /** The Dart side listens on the event channel [channel]: [events] gets its events and its end. */
    fun listen(channel: String, events: EventChannel.EventSink, result: MethodChannel.Result) {
        dartHandlers[channel] = BinaryMessenger.BinaryMessageHandler { envelope, reply ->
            open(envelope, events::endOfStream, events::success, events::error)
            reply.reply(null)
        }
        invokeMethod(channel, "listen", null, result)
    }

    /** The Dart side stops listening on [channel]. */
    fun cancel(channel: String, result: MethodChannel.Result) {
        dartHandlers.remove(channel)
        invokeMethod(channel, "cancel", null, result)
    }

    /** Opens a reply or an event: null calls [none], listOf(value) [success], listOf(code, message, details) [error]. */
    private fun open(envelope: Any?, none: () -> Unit, success: (Any?) -> Unit, error: (String, String?, Any?) -> Unit) = when {
        envelope == null -> none()
        (envelope as List<*>).size == 1 -> success(envelope[0])
        else -> error(envelope[0] as String, envelope[1] as String?, envelope[2])
    }
}
