// Stand-in for the Flutter engine: it runs no Dart; its messenger is where the Dart side's
// stand-in (the example, the tests) sends method calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Context is unused; Flutter's engine starts its runtime with it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
