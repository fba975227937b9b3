// Stand-in for the Flutter embedding's PluginRegistry (not served): the activity-result listener.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
