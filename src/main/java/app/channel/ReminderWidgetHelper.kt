/*
 * Keeps the widget's state as JSON text in one private preferences file: the reminder list, the
 * recent recordings list and a queue of pending recordings. It also redraws every placed widget of
 * every size with one shared set of views. Writers of reminders and recent recordings call refresh
 * right after saving, so the widget shows the change at once. addRecording, which
 * WidgetRecordingService calls, fills the pending queue, and takeRecordings drains it. buildViews
 * turns the stored JSON into the widget's text and its four click targets.
 */
package app.channel

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.dalvinor.flutter.MainActivity
import com.dalvinor.flutter.R
import com.dalvinor.flutter.ReminderWidgetProvider1x1
import com.dalvinor.flutter.ReminderWidgetProvider1x2
import com.dalvinor.flutter.ReminderWidgetProvider1x3
import com.dalvinor.flutter.ReminderWidgetProvider1x4
import com.dalvinor.flutter.ReminderWidgetProvider2x1
import com.dalvinor.flutter.ReminderWidgetProvider2x2
import com.dalvinor.flutter.ReminderWidgetProvider2x3
import com.dalvinor.flutter.ReminderWidgetProvider2x4
import com.dalvinor.flutter.ReminderWidgetProvider3x1
import com.dalvinor.flutter.ReminderWidgetProvider3x2
import com.dalvinor.flutter.ReminderWidgetProvider3x3
import com.dalvinor.flutter.ReminderWidgetProvider3x4
import com.dalvinor.flutter.WidgetQuickNoteActivity
import com.dalvinor.flutter.WidgetRecordingService
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Keeps what the reminder widget shows, and the widget recordings waiting for the app, in the
 * "dalvinor_reminders" preferences, and redraws every placed reminder widget.
 */
object ReminderWidgetHelper {
    /**
     * refresh asks the widget manager for placed ids per class, so a size class missing from this
     * list is never redrawn.
     */
    private val providers = listOf(
        ReminderWidgetProvider1x1::class.java, ReminderWidgetProvider1x2::class.java,
        ReminderWidgetProvider1x3::class.java, ReminderWidgetProvider1x4::class.java,
        ReminderWidgetProvider2x1::class.java, ReminderWidgetProvider2x2::class.java,
        ReminderWidgetProvider2x3::class.java, ReminderWidgetProvider2x4::class.java,
        ReminderWidgetProvider3x1::class.java, ReminderWidgetProvider3x2::class.java,
        ReminderWidgetProvider3x3::class.java, ReminderWidgetProvider3x4::class.java,
    )

    /**
     * apply updates the in-memory preferences before it returns, so the refresh that follows
     * already reads the new list.
     */
    fun saveReminders(context: Context, reminders: JSONArray) {
        preferences(context).edit().putString("reminders_json", reminders.toString()).apply()
        refresh(context)
    }

    /**
     * Replaces the whole list rather than appending, and buildViews shows only its first entry.
     */
    fun replaceRecentRecordings(context: Context, paths: List<String>) {
        preferences(context).edit().putString("recent_recordings_json", JSONArray(paths).toString()).apply()
        refresh(context)
    }

    /**
     * Appends one {path, durationMs} object to the queue and does not redraw, since buildViews
     * never reads this key; the entry stays until takeRecordings removes it.
     */
    fun addRecording(context: Context, path: String, durationMs: Long) {
        val queued = read(context, "pending_recordings_json")
            .put(JSONObject().put("path", path).put("durationMs", durationMs))
        preferences(context).edit().putString("pending_recordings_json", queued.toString()).apply()
    }

    /** The queued recordings, each handed out once. */
    fun takeRecordings(context: Context): List<Map<String, Any>> {
        // The key is read and then removed, so a second call returns an empty list. An entry
        // without path or durationMs makes getString or getLong throw JSONException.
        val queued = read(context, "pending_recordings_json")
        preferences(context).edit().remove("pending_recordings_json").apply()
        return (0 until queued.length()).map { index ->
            val item = queued.getJSONObject(index)
            mapOf("path" to item.getString("path"), "durationMs" to item.getLong("durationMs"))
        }
    }

    /**
     * Shared by every provider's onUpdate and by the save methods above, so any change redraws all
     * sizes together.
     */
    fun refresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Every size shows the same views, built once and only when a widget is placed.
        val views by lazy { buildViews(context) }
        for (provider in providers) {
            val ids = manager.getAppWidgetIds(ComponentName(context, provider))
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, views)
        }
    }

    /**
     * Each reminder object is sorted by ScheduledAtComparator and becomes one line through
     * ScheduleTimeLabel, built with the current time and 0; the tests show the resulting text
     * forms.
     */
    private fun buildViews(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.reminder_widget)
        val reminders = read(context, "reminders_json")
        val label = ScheduleTimeLabel(System.currentTimeMillis(), 0)
        val lines = (0 until reminders.length())
            .map { reminders.getJSONObject(it) }
            .sortedWith(ScheduledAtComparator())
            .map { label(it) }
        // An empty list shows the fixed placeholder instead of leaving the view blank.
        views.setTextViewText(R.id.widget_reminders, if (lines.isEmpty()) "暂无提醒" else lines.joinToString("\n"))
        // FLAG_IMMUTABLE is required for PendingIntents on current Android. FLAG_UPDATE_CURRENT
        // lets a rebuilt intent with the same request code carry the new extras, such as a newer
        // recording path.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val openApp = Intent(context, MainActivity::class.java)
        // Each click target has its own request code, 0 to 3, so the system keeps four separate
        // PendingIntents rather than reusing one for two targets.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, openApp, flags))
        val quickNote = Intent(context, WidgetQuickNoteActivity::class.java)
        views.setOnClickPendingIntent(R.id.widget_quick_note, PendingIntent.getActivity(context, 1, quickNote, flags))
        val record = Intent(context, WidgetRecordingService::class.java)
        // A foreground-service start obliges WidgetRecordingService to call startForeground soon
        // after, which it does before it opens the microphone.
        views.setOnClickPendingIntent(R.id.widget_record, PendingIntent.getForegroundService(context, 2, record, flags))
        // The Dart side sends the recent recordings newest first.
        val latest = read(context, "recent_recordings_json").optString(0)
        // With no recent recording this view keeps its layout text and gets no click target.
        if (latest.isNotEmpty()) {
            views.setTextViewText(R.id.widget_recent_recording, File(latest).name)
            val transcribe = Intent(context, MainActivity::class.java)
                .setAction("com.dalvinor.flutter.WIDGET_OPEN_TRANSCRIPTION")
                .putExtra("dalvinor_widget_recording_path", latest)
            views.setOnClickPendingIntent(R.id.widget_recent_recording, PendingIntent.getActivity(context, 3, transcribe, flags))
        }
        return views
    }

    /**
     * WidgetQuickNoteActivity writes its notes into this same file under its own key.
     */
    private fun preferences(context: Context) = context.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty array; stored text that is not a JSON array throws
     * JSONException.
     */
    private fun read(context: Context, key: String) = JSONArray(preferences(context).getString(key, "[]"))
}
