// Stand-in for the Flutter engine (not served here): it holds the messenger and the plug-ins; no Dart
// code runs in it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor)

    /** As Flutter does, detaches every plug-in from the engine. */
    fun destroy() {
        plugins.removeAll()
    }
}
