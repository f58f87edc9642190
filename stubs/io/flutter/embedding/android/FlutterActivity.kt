// Stand-in for the Flutter engine (not served here): an Activity that, as Flutter's does, makes an
// engine in onCreate, registers the app's plug-ins through io.flutter.plugins.GeneratedPluginRegistrant
// (found by name) and destroys the engine in onDestroy. It shows no Flutter view.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        // Throws when the registrant class is missing, whereas Flutter logs an error and goes on.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, engine)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
