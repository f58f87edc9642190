// Stand-in for the Flutter engine (not served here): the messenger between the platform side and the
// Dart side. Messages pass as objects (a MethodCall, a reply or an event), not as encoded bytes.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    /** Sends [message] from the platform side to the Dart side's handler of [channel]. */
    fun send(channel: String, message: Any?, callback: BinaryReply? = null)

    /** Sets the platform side's handler of messages that the Dart side sends on [channel]. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
