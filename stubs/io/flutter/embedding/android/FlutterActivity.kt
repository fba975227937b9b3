// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is the host and is not
// served): an Activity whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * This is empty here, while Flutter's default registers the generated plugins on the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
