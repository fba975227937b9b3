// Stand-in for the Flutter embedding's FlutterEngine (not served): it holds the messenger that the
// Dart side's stand-in talks through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * It is made without a Context, unlike Flutter's engine, which needs one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
