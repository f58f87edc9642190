// Stand-in for the Flutter engine (not served here): a method call from the Dart side.
package io.flutter.plugin.common

/**
 * argument gives null when the arguments are not a map, whereas Flutter throws ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The argument [key] of a map of arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
