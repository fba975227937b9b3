/*
 * Tests the reminder home-screen widgets and the entry points they open, using the harness and
 * Robolectric's widget, activity and service shadows. Widgets are placed by provider class, one
 * per size from 1x1 to 3x4. The tests read and click their views, then check what the app shows,
 * queues and hands to Dart: synced reminders, pin requests, recent recordings, quick notes and
 * foreground recordings. Queued items are handed out once, so a second consume answers empty.
 */
package com.dalvinor.flutter

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.media.MediaRecorder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING
import org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED
import org.robolectric.util.ReflectionHelpers
import start.Dart
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val dart = Dart()
    private val app = dart.activity.application
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)
    private val provider = "com.dalvinor.flutter.ReminderWidgetProvider"

    /**
     * The provider class name is the base name plus a size such as 2x4; every size uses the same
     * layout.
     */
    @Suppress("UNCHECKED_CAST")
    private fun place(size: String) =
        widgets.createWidget(Class.forName(provider + size) as Class<AppWidgetProvider>, R.layout.reminder_widget)

    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun tap(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view).performClick()

    /**
     * Hour and minute in the default time zone, matching the times the widget lists.
     */
    private fun hm(ms: Long) = SimpleDateFormat("HH:mm").format(Date(ms))

    @Test
    fun syncedRemindersShowInTimeOrderInAllTwelveSizes() {
        // Twelve widgets, widths 1 to 3 by heights 1 to 4 in width-major order, so ids[7] is the
        // 2x4 widget.
        val ids = (1..3).flatMap { w -> (1..4).map { h -> place("${w}x$h") } }
        assertEquals("暂无提醒", text(ids[0], R.id.widget_reminders))
        val now = System.currentTimeMillis()
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        val late = mapOf("title" to "late", "scheduledAtMs" to next)
        // Sent late first. Every widget must list them by time, early first, with the next-day
        // reminder marked by a day prefix.
        val reply = dart.app("syncReminders", mapOf("reminders" to listOf(late, mapOf("title" to "early", "scheduledAtMs" to now))))
        assertEquals("提醒已同步，桌面小组件已刷新", reply.value)
        ids.forEach { assertEquals("${hm(now)}  early\n明天 ${hm(next)}  late", text(it, R.id.widget_reminders)) }
        // Tapping a widget's root opens MainActivity.
        tap(ids[7], R.id.widget_root)
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun pinAsksForEachSizeFallsBackTo1x1AndSaysWhenItCannot() {
        val pin = { size: String -> dart.app("requestPinReminderWidget", mapOf("size" to size)).value }
        // Before pin support is enabled, the call answers with a message telling the user to add
        // the widget by hand.
        assertEquals("当前桌面不支持应用内添加，请长按桌面添加记了么提醒小组件", pin("twoByTwo"))
        widgets.setRequestPinAppWidgetSupported(true)
        val n = listOf("", "one", "two", "three", "four")
        // Builds names such as oneByOne and threeByFour; subtracting 32 turns the height's first
        // lowercase letter into uppercase.
        for (w in 1..3) for (h in 1..4) assertEquals("已向桌面发送小组件添加请求", pin(n[w] + "By" + n[h].replaceFirstChar { it - 32 }))
        // An unknown size falls back to 1x1, so only 1x1 (w + h == 2) ends with two widgets.
        pin("fiveByFive")
        for (w in 1..3) for (h in 1..4) {
            val placed = manager.getAppWidgetIds(ComponentName(app.packageName, "$provider${w}x$h")).size
            assertEquals(if (w + h == 2) 2 else 1, placed)
        }
    }

    @Test
    fun recentRecordingTapQueuesItForTheAppOnce() {
        val id = place("2x2")
        // The first path is the newest, and its file name is shown.
        dart.app("updateWidgetRecentRecordings", mapOf("recordingPaths" to listOf("/r/new.m4a", "/r/old.m4a")))
        assertEquals("new.m4a", text(id, R.id.widget_recent_recording))
        tap(id, R.id.widget_recent_recording)
        // The tap's intent reaches the app as a push of open_transcription, and the recording is
        // queued as shared media with durationMs 0.
        dart.deliver(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(Triple("dalvinor/shared_media", "widgetAction", "open_transcription")), dart.pushed())
        assertEquals(listOf(mapOf("path" to "/r/new.m4a", "durationMs" to 0L)), dart.app("getInitialSharedMedia").value)
        assertEquals(emptyList<Any>(), dart.app("getInitialSharedMedia").value)
    }

    @Test
    fun quickNoteIsStoredAndHandedOutOnceButABlankOneIsNot() {
        tap(place("1x2"), R.id.widget_quick_note)
        val open = shadowOf(app).nextStartedActivity
        // The same intent opens the note screen twice, and each save finishes the screen.
        for (note in listOf(" buy milk ", "  ")) {
            val screen = Robolectric.buildActivity(WidgetQuickNoteActivity::class.java, open).setup().get()
            screen.findViewById<EditText>(R.id.quick_note_input).setText(note)
            screen.findViewById<View>(R.id.quick_note_save).performClick()
            assertTrue(screen.isFinishing)
        }
        val stored = app.getSharedPreferences("dalvinor_reminders", 0).getString("widget_quick_notes_json", null)
        // The note is stored trimmed, and the blank note is not stored at all.
        assertEquals("[\"buy milk\"]", stored)
        assertEquals(listOf("buy milk"), dart.app("consumePendingWidgetQuickNotes").value)
        assertEquals(emptyList<Any>(), dart.app("consumePendingWidgetQuickNotes").value)
    }

    @Test
    fun widgetRecordsInTheForegroundAndTheRecordingIsHandedOutOnce() {
        val id = place("3x1")
        tap(id, R.id.widget_record)
        // Start id 1 begins recording.
        val service = Robolectric.buildService(WidgetRecordingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // Reads the service's recorder field by reflection.
        val recorder = shadowOf(ReflectionHelpers.getField<MediaRecorder>(service.get(), "recorder"))
        assertEquals(STATE_RECORDING, recorder.state)
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        assertEquals(File(app.filesDir, "widget_recordings"), File(recorder.outputPath).parentFile)
        assertEquals("dalvinor_widget_recording", shadowOf(service.get()).lastForegroundNotification.channelId)
        // Advancing the main looper by three seconds gives the recording its length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        tap(id, R.id.widget_record)
        // The second tap's intent, sent as start id 2, stops recording, releases the recorder,
        // leaves the foreground and stops the service.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(STATE_RELEASED, recorder.state)
        assertTrue(shadowOf(service.get()).isForegroundStopped && shadowOf(service.get()).isStoppedBySelf)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notice with id 2 is posted on the general channel.
        assertEquals("dalvinor_general_v1", notices.getNotification(2).channelId)
        // The queued duration is the 3000 ms advanced above.
        val queued = listOf(mapOf("path" to recorder.outputPath, "durationMs" to 3000L))
        assertEquals(queued, dart.app("consumePendingWidgetRecordings").value)
        assertEquals(emptyList<Any>(), dart.app("consumePendingWidgetRecordings").value)
    }
}
