/*
 * Robolectric provides a simulated Android framework, so each test can build real framework
 * objects, such as shortcut and notification managers, web views and window parameters, and then
 * check what the helpers did to them. The assertions pin exact outputs: byte contents, hash codes,
 * printed forms, recorded callback arguments and label strings. Changing any of these helpers'
 * output format therefore fails a test here.
 */
package app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Insets
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.bytes.ChunkedByteArrayOutputStream
import app.callback.ResultCallback
import app.channel.MultiTaskRunnable
import app.channel.ScheduleTimeLabel
import app.channel.ShortcutHelper
import app.channel.WindowLayoutHelper
import app.platform.ActivityResultHandler
import app.platform.NotificationHelper
import app.platform.WindowInsetsHelper
import app.platform.WriteOperation
import app.schedule.DateCondition
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun chunkedStreamReadsBackWritesAcrossBufferEnds() {
        val out = ChunkedByteArrayOutputStream(null)
        assertEquals(0, out.toByteArray().size)
        // A cycle of 251, not a power of two, means a chunk copied to the wrong offset cannot
        // match by chance.
        val data = ByteArray(20000) { (it % 251).toByte() }
        out.write(data, 0, 8000)
        out.write(data, 8000, 12000)
        repeat(9000) { out.write(data[it].toInt()) }
        // 20000 bytes from the two block writes plus 9000 single bytes: 29000 in total, the full
        // data followed by its first 9000 bytes again.
        val expected = data + data.copyOf(9000)
        assertArrayEquals(expected, out.toByteArray())
        // toString is expected to decode with the default charset, the same way String(expected)
        // does.
        assertEquals(String(expected), out.toString())
        // Offset 19999 with length 2 reaches one byte past the 20000-byte array; a negative offset
        // must be rejected as well.
        assertThrows(IndexOutOfBoundsException::class.java) { out.write(data, 19999, 2) }
        assertThrows(IndexOutOfBoundsException::class.java) { out.write(data, -1, 1) }
    }

    @Test
    fun valueTypesCompareByAllFields() {
        assertEquals(DateCondition(1, 2, false), DateCondition(1, 2, false))
        assertNotEquals(DateCondition(1, 2, false), DateCondition(1, 2, true))
        // The exact hash is pinned, so any change in how DateCondition hashes fails here.
        assertEquals(2260, DateCondition(1, 2, false).hashCode())
        val move = WriteOperation("/a", arrayListOf("content://x"))
        assertEquals(move, WriteOperation("/a", arrayListOf("content://x")))
        assertEquals(move.hashCode(), WriteOperation("/a", arrayListOf("content://x")).hashCode())
        assertNotEquals(move, WriteOperation("/b", arrayListOf("content://x")))
        // operationType is never passed in, yet it prints as MOVE after uris and targetPath.
        assertEquals("WriteOperation(uris=[content://x], targetPath=/a, operationType=MOVE)", move.toString())
    }

    @Test
    fun helpersReachTheFramework() {
        val builder = ShortcutHelper.createBuilder(context, "s").setShortLabel("s").setIntent(Intent(Intent.ACTION_VIEW))
        // The rank is checked through the value the shortcut manager stores for the published
        // shortcut.
        ShortcutHelper.applyRank(builder, 2)
        val shortcuts = context.getSystemService(ShortcutManager::class.java)
        ShortcutHelper.applyDynamicShortcuts(shortcuts, arrayListOf(builder.build()))
        assertEquals(2, shortcuts.dynamicShortcuts.single().rank)
        val params = WindowManager.LayoutParams()
        WindowLayoutHelper.setCutoutAlways(params)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
        val insets = WindowInsets.Builder()
        WindowInsetsHelper.applySystemWindowInsets(insets, Insets.of(1, 2, 3, 4))
        assertEquals(Insets.of(1, 2, 3, 4), insets.build().systemWindowInsets)
        val notifications = context.getSystemService(NotificationManager::class.java)
        // null before creation shows the getter only looks the channel up. After creation, the
        // channel must report high importance.
        assertNull(NotificationHelper.getRemindersAlarmChannel(notifications))
        notifications.createNotificationChannel(NotificationHelper.createRemindersAlarmChannel())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, NotificationHelper.getRemindersAlarmChannel(notifications).importance)
    }

    @Test
    fun activityResultHandlerReportsOnlyItsPendingRequestOnce() {
        val handler = ActivityResultHandler(context)
        val outcomes = mutableListOf<Boolean>()
        handler.pendingCallback = ResultCallback { outcomes += it }
        // Only request code 40071 is claimed: any other code returns false and reaches no
        // callback.
        assertFalse(handler.onActivityResult(1, Activity.RESULT_OK, null))
        assertTrue(handler.onActivityResult(40071, Activity.RESULT_CANCELED, null))
        // Still claimed, but the first result, CANCELED reported as false, has already cleared the
        // callback, so nothing more is recorded.
        assertTrue(handler.onActivityResult(40071, Activity.RESULT_OK, null))
        handler.pendingCallback = ResultCallback { outcomes += it }
        // A newly set callback is reported again, which gives the recorded outcomes false then
        // true.
        handler.onActivityResult(40071, Activity.RESULT_OK, null)
        assertEquals(listOf(false, true), outcomes)
    }

    @Test
    fun libraryCallbacksReachTheirTargets() {
        val client = WebViewClientProxyApi.WebViewClientImpl()
        val view = WebView(context)
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { p, _, a -> p === a[0] }
        MultiTaskRunnable(client, view, request, 1).run()
        MultiTaskRunnable(client, view, null, 2).run()
        // Mode 1 is expected to hand the client "e", the view and the request; mode 2 hands "s",
        // the view and null.
        assertEquals(listOf("e", view, request, "s", view, null), client.handed)
        val metadata = Metadata()
        // Mode 7 runs the parser over the stream, and the text it reads must end up in metadata
        // under output.
        MultiTaskRunnable(ExternalParser(), "out".byteInputStream(), metadata, 7).run()
        assertEquals("out", metadata.get("output"))
        val callback = o0.f()
        ScheduleTimeLabel(42L, 1).invoke(callback)
        // Mode 1 of ScheduleTimeLabel hands its time, 42, to the callback.
        assertEquals(listOf<Any>(42L), callback.handed)
    }

    @Test
    fun scheduleLabelsNameTodayTomorrowAndOtherYears() {
        // The fixed time is the last day of a year, so the next day falls in the following year
        // and the labels are checked across that boundary.
        val now = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 31, 9, 0) }.timeInMillis
        fun label(year: Int, month: Int, day: Int) = ScheduleTimeLabel(now, 0).invoke(
            JSONObject().put("title", "t").put("scheduledAtMs", Calendar.getInstance().apply { set(year, month, day, 8, 5) }.timeInMillis),
        )
        // Same day shows only the time, the next day adds a day prefix, another day of the same
        // year adds month/day, and another year adds year/month/day.
        assertEquals("08:05  t", label(2026, Calendar.DECEMBER, 31))
        assertEquals("明天 08:05  t", label(2027, Calendar.JANUARY, 1))
        assertEquals("3/4 08:05  t", label(2026, Calendar.MARCH, 4))
        assertEquals("2027/3/4 08:05  t", label(2027, Calendar.MARCH, 4))
    }
}
