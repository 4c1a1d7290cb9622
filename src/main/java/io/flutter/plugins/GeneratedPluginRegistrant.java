package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine; FlutterActivity's configureFlutterEngine
 * calls it.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.elroro.plugin.app.flutter_plugin_app_list.FlutterPluginAppListPlugin());
    }
}
