/*
 * A small note editor opened from the widget. On save it appends the trimmed text to a JSON array
 * under widget_quick_notes_json, in the preferences file ReminderWidgetHelper uses, and then
 * closes. The notes stay in that array for the app to read later.
 */
package com.dalvinor.flutter

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import app.channel.ActionClickListener
import app.channel.KeyboardPaddingListener
import org.json.JSONArray

/**
 * Takes a quick note typed from the reminder widget and keeps it until the app consumes it.
 */
class WidgetQuickNoteActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_quick_note)
        val root = findViewById<FrameLayout>(R.id.quick_note_root)
        root.viewTreeObserver.addOnGlobalLayoutListener(KeyboardPaddingListener(root))
        val input = findViewById<EditText>(R.id.quick_note_input)
        findViewById<View>(R.id.quick_note_save).setOnClickListener(
            ActionClickListener { save(input.text.toString().trim()) },
        )
    }

    private fun save(note: String) {
        // A blank note closes the screen without being stored.
        if (note.isNotEmpty()) {
            val preferences = getSharedPreferences("dalvinor_reminders", MODE_PRIVATE)
            // Notes are appended, so several saved before the app reads them keep their order. No
            // widget refresh follows, since buildViews never reads this key.
            val notes = JSONArray(preferences.getString("widget_quick_notes_json", "[]")).put(note)
            preferences.edit().putString("widget_quick_notes_json", notes.toString()).apply()
        }
        // finish runs for blank notes as well, so pressing save always closes the screen.
        finish()
    }
}
