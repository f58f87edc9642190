// Stand-in for the Flutter engine (not served here): the engine's plug-ins.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(context: Context, messenger: BinaryMessenger) {
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    private val plugins = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        // A plug-in class added twice is attached twice here, whereas Flutter skips the second one
        // with a warning.
        plugins += plugin
        plugin.onAttachedToEngine(binding)
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
