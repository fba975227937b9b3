/*
 * Builds a one-line label of the form "time  title" from a reminder JSON object, measuring its
 * scheduled day against the reference time nowMs and using a shorter format the closer that day
 * is. Callers use the instance as a one-argument function. When kind is not 0, it passes nowMs and
 * the item on to the registrar callback instead.
 */
package app.channel

import io.flutter.plugins.webviewflutter.`AndroidWebkitLibraryPigeonProxyApiRegistrar$1`
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ScheduleTimeLabel(
    @JvmField val nowMs: Long,
    // 0 builds a schedule label; any other value forwards to the webview registrar callback
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    /**
     * When kind is 0, item must be a JSONObject, or the cast throws ClassCastException.
     */
    override fun invoke(item: Any?): Any? {
        when (kind) {
            0 -> {
                val reminder = item as JSONObject
                // A missing scheduledAtMs becomes 0, the epoch, which usually lands in an earlier
                // year and so gets the full year format.
                val ms = reminder.optLong("scheduledAtMs", 0L)
                val todayFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                val dateFmt = SimpleDateFormat("M/d HH:mm", Locale.getDefault())
                val cal = Calendar.getInstance().apply { timeInMillis = ms }
                val nowCal = Calendar.getInstance().apply { timeInMillis = nowMs }
                // Adding one day rolls over the year, so on Dec 31 tomorrow is Jan 1 of the next
                // year and the YEAR check still matches.
                val tomorrowCal =
                    Calendar.getInstance().apply {
                        timeInMillis = nowMs
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                val sameDay =
                    cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                        cal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)
                val tomorrow =
                    cal.get(Calendar.YEAR) == tomorrowCal.get(Calendar.YEAR) &&
                        cal.get(Calendar.DAY_OF_YEAR) == tomorrowCal.get(Calendar.DAY_OF_YEAR)
                val whenStr =
                    when {
                        sameDay -> todayFmt.format(Date(ms))
                        tomorrow -> "明天 ${todayFmt.format(Date(ms))}"
                        // Same year but neither today nor tomorrow: for example 3/5 14:30, with no
                        // year.
                        cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) -> dateFmt.format(Date(ms))
                        else ->
                            SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault())
                                .format(Date(ms))
                    }
                // Two spaces separate time and title; a missing title yields an empty string from
                // optString.
                return "$whenStr  ${reminder.optString("title")}"
            }
            else -> return `AndroidWebkitLibraryPigeonProxyApiRegistrar$1`.a(nowMs, item as o0.f)
        }
    }
}
