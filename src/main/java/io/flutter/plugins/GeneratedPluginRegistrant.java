/*
 * Adds the exomedia3 plug-in to a Flutter engine's plug-in list, and logs any exception from
 * building or adding it so that the exception never reaches the caller.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine; Flutter generates this class for every app and calls
 * it from FlutterActivity.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.cm.exomedia3.Exomedia3Plugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin exomedia3, com.cm.exomedia3.Exomedia3Plugin", e);
    }
  }
}
