// Stand-in for the registrant that Flutter's tooling generates: this app registers no plugin here.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    /**
     * Registers nothing, unlike the generated one.
     */
    fun registerWith(flutterEngine: FlutterEngine) {}
}
