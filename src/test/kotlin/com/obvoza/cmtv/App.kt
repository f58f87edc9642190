/*
 * Lets a test act as the app's Dart side. It launches the launcher's activity, or a given intent,
 * on a Start.Host that prints nothing, and keeps that activity's engine executor. send answers at
 * once with an Answer that is filled in later, while call steps the host until that Answer is
 * given. listen gathers exomedia3 events into a list that keeps growing, and waitFor steps in real
 * time until a condition holds.
 */
package com.obvoza.cmtv

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController

/** The app as the launcher (or [intent]) starts it, and its Dart side, as the start plays it, recording instead of printing. */
class App(intent: Intent? = null) {
    val host = Start.Host(print = false)
    val main: ActivityController<out Activity> =
        host.launch(intent ?: host.application.packageManager.getLaunchIntentForPackage(host.application.packageName)!!)
    /**
     * The launched activity must be a FlutterActivity with an engine, or this fails with a cast or
     * null error.
     */
    val dart = (main.get() as FlutterActivity).flutterEngine!!.dartExecutor

    /** Sends a call; the answer may come later. */
    fun send(channel: String, method: String, arguments: Any? = null) = Answer().also { dart.invokeMethod(channel, method, arguments, it) }

    /** Sends a call and waits for its answer. */
    fun call(channel: String, method: String, arguments: Any? = null) = send(channel, method, arguments).also {
        assertTrue("no answer to $method", host.idleUntil(10_000) { it.given })
    }

    /**
     * Calls the app's own channel, which handles the download, install and notification-launch
     * methods as well as isEmulator.
     */
    fun app(method: String, arguments: Any? = null) = call("com.obvoza.cmtv/emulator_check", method, arguments)

    /** What the Dart side hears on exomedia3/events; END stands for the end of stream. */
    fun listen(): List<Any?> {
        val events = mutableListOf<Any?>()
        dart.listen(Start.EVENTS, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            // Errors are recorded by their code only.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += errorCode }
            override fun endOfStream() { events += END }
        }, Answer())
        return events
    }

    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) =
        assertTrue("timed out waiting for $what", host.idleUntil(timeoutMs, done))

    /**
     * Records which of the three answers came, and given turns true on any of them.
     */
    class Answer : MethodChannel.Result {
        var given = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) { given = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { given = true; error = errorCode }
        override fun notImplemented() { given = true; notImplemented = true }
    }

    companion object {
        const val END = "end of stream"
        /**
         * The detached event as its map prints.
         */
        const val DETACHED = "{event=detached, message=Plugin detached from engine}"
    }
}
