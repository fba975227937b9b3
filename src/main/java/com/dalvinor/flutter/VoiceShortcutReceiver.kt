/*
 * Builds the recording shortcut through MainActivity.buildShortcut, with its id, two label
 * resources, an action string and 3, and asks the launcher to pin it.
 */
package com.dalvinor.flutter

import android.content.pm.ShortcutManager

/**
 * Publishes the launcher shortcut that opens the app straight into a voice recording.
 */
object VoiceShortcutReceiver {
    @JvmStatic
    fun publishShortcut(activity: MainActivity) {
        val shortcut = activity.buildShortcut(
            "record_audio",
            R.string.shortcut_record_audio_short,
            R.string.shortcut_record_audio_long,
            "com.dalvinor.flutter.SHORTCUT_RECORD_AUDIO",
            3,
        )
        // Pinned rather than dynamic, so that updateShortcuts, which replaces the dynamic set, keeps it.
        activity.getSystemService(ShortcutManager::class.java).requestPinShortcut(shortcut, null)
    }
}
