/*
 * Runs the app interactively as a JUnit test. A Host launches the launcher activity and the test
 * listens on exomedia3/events. It then reads calls from standard input, delivers each through the
 * engine, and steps the host until the answer comes or a timeout passes. Host holds the shared
 * state: the launched activity controllers and the notification texts already printed. Every step
 * advances the main looper, gives background threads real time, prints changed notifications and
 * launches one started activity, and main turns the test result into the exit code.
 */
package com.obvoza.cmtv

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The start: the app under Robolectric, Android's host here, with the stand-ins. MainActivity is created
 * as the launcher would create it; then this plays the Dart side. Each line of standard input is a call,
 * `CHANNEL METHOD {json arguments}`, delivered through the engine; the answer is printed, and so is every
 * event on exomedia3/events, every notification the app posts and every activity it starts (which is
 * launched as Android would). At the end of input the activities are closed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host()
        val main = host.launch(host.application.packageManager.getLaunchIntentForPackage(host.application.packageName)!!)
        val dart = (main.get() as FlutterActivity).flutterEngine!!.dartExecutor
        // The answer to the listen call itself is not printed, only the events.
        dart.listen(EVENTS, object : EventChannel.EventSink {
            override fun success(event: Any?) = println("event $EVENTS: $event")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("event $EVENTS: error $errorCode: $errorMessage")
            override fun endOfStream() = println("event $EVENTS: end of stream")
        }, Answer(shown = false))

        // Input is read on a daemon thread so the main loop keeps stepping the looper between
        // lines, and the daemon flag leaves the JVM free to exit while a read is blocked.
        val lines = LinkedBlockingQueue<String>()
        Thread {
            generateSequence(::readLine).forEach(lines::put)
            // END marks the end of input, so the loop can tell it apart from a poll timeout, which
            // gives null.
            lines.put(END)
        }.apply { isDaemon = true }.start()
        while (true) {
            // A 10 ms poll plus one step on each pass keeps the app running while no input
            // arrives.
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            host.step()
            if (line == END) break
            if (line.isNullOrBlank()) continue
            // limit = 3 keeps the JSON whole even when it contains spaces.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size < 2) {
                println("? CHANNEL METHOD {json arguments}")
                continue
            }
            // Without JSON the arguments are null, and malformed JSON throws here and fails the
            // run.
            val arguments = parts.getOrNull(2)?.let { plain(JSONObject(it)) }
            val answer = Answer()
            dart.invokeMethod(parts[0], parts[1], arguments, answer)
            // The loop waits 10 s of real time, and an answer that comes later is still printed by
            // its Answer during later steps.
            if (!host.idleUntil(ANSWER_TIMEOUT_MS) { answer.given }) println("<- no answer within $ANSWER_TIMEOUT_MS ms")
        }
        // A condition that is never true makes this run for the full second, so pending work can
        // settle.
        host.idleUntil(SETTLE_MS) { false }
        // Activities close newest first, the way a back stack unwinds.
        host.activities.asReversed().forEach { it.pause().stop().destroy() }
        // Runs the looper once more so work posted during teardown is delivered.
        host.step()
    }

    /** Prints the one answer to a call. */
    class Answer(private val shown: Boolean = true) : MethodChannel.Result {
        /**
         * Set by any of the three answers, and the loop waits on it.
         */
        var given = false

        override fun success(result: Any?) = answer("<- $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer("<- error $errorCode: $errorMessage" + (errorDetails?.let { " ($it)" } ?: ""))
        override fun notImplemented() = answer("<- not implemented")

        private fun answer(text: String) {
            given = true
            if (shown) println(text)
        }
    }

    /** Android's part that Robolectric leaves out: providers, started activities, the running main looper. */
    class Host(private val print: Boolean = true) {
        val application: Application = RuntimeEnvironment.getApplication()
        val activities = mutableListOf<ActivityController<out Activity>>()
        /**
         * Keeps the last text printed for each notification id, so a notification that has not
         * changed is not printed again.
         */
        private val shown = mutableMapOf<Int, String>()

        init {
            // Android creates the providers that the manifest declares when the process starts.
            application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
                .providers?.forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
                }
        }

        fun launch(intent: Intent): ActivityController<out Activity> {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup takes the activity through create, start, post-create, resume and visible, as
            // a real launch does.
            return Robolectric.buildActivity(type, intent).also { activities += it }.setup()
        }

        /** Runs the main looper for a little while; launches started activities; prints new notifications. */
        fun step() {
            // Advances the looper's clock by 10 ms, then sleeps 10 ms of real time so that
            // background threads, such as downloads and the player, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
            val notifications = application.getSystemService(NotificationManager::class.java)
            for (posted in notifications.activeNotifications) {
                val extras = posted.notification.extras
                // A progress percent is added only when progressMax is positive.
                val text = "notification ${posted.id}: ${extras.getCharSequence("android.title")} | " +
                    "${extras.getCharSequence("android.text")}" +
                    (if (extras.getInt("android.progressMax") > 0) " | ${extras.getInt("android.progress")}%" else "")
                // put answers the previous text, so only new or changed texts are printed.
                if (shown.put(posted.id, text) != text && print) println(text)
            }
            // At most one started activity is launched per step, and any later ones wait for the
            // following steps.
            val started = shadowOf(application).nextStartedActivity ?: return
            // Extras are sorted by key, so the printed line does not depend on the bundle's order.
            val extras = started.extras?.let { bundle -> bundle.keySet().sorted().associateWith { bundle.get(it) } }
            if (print) println("started ${started.component?.className} ${extras ?: "{}"}")
            launch(started)
        }

        /** Steps until [done] or [timeoutMs] of real time; true when done. */
        fun idleUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            // The deadline is in real time, not looper time, and done is checked once more at the
            // deadline.
            while (System.currentTimeMillis() < end) {
                step()
                if (done()) return true
            }
            return done()
        }
    }

    companion object {
        const val EVENTS = "exomedia3/events"
        private const val END = "\u0000"
        private const val STEP_MS = 10L
        private const val ANSWER_TIMEOUT_MS = 10_000L
        private const val SETTLE_MS = 1_000L

        /** JSON as the Dart side's codec delivers it: maps, lists, strings, numbers, booleans and null. */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            // JSON null becomes Kotlin null, as the codec delivers it.
            JSONObject.NULL -> null
            else -> value
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 0 when every test passed and 1 otherwise, and failure traces go to
            // standard error.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
