// The app's start: launches MainActivity under Robolectric and plays the Dart side of its method
// channels. `mvn -q test -Dtest=DartSide -Ddart.script=FILE` reads FILE, one JSON object a line:
//   {"channel": "dalvinor/shared_media", "method": "getInitialMedia", "arguments": {...}}
//   {"action": "android.intent.action.SEND", "data": "...", "type": "...", "extras": {...}}
// An intent before the first call is the launch intent; a later one reaches onNewIntent. Each reply
// and each call the app pushes to Dart is printed.
package start

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalvinor.flutter.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Dart side's stand-in: it talks to MainActivity's channels as the Flutter app does. */
class Dart(launch: Intent = Intent(Intent.ACTION_MAIN)) {
    /**
     * setup() takes the activity through create, start and resume, so the engine exists and
     * configureFlutterEngine has run before any call, and the launch intent is the one the
     * activity sees at creation.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * This is read through the activity on every use, and the !! throws if onCreate has not yet
     * made the engine.
     */
    val messenger: BinaryMessenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** A call on the main channel; the reply may still be pending (see await). */
    fun app(method: String, arguments: Any? = null) = call("dalvinor/shared_media", method, arguments)

    fun update(method: String, arguments: Any? = null) = call("dalvinor/update", method, arguments)

    /**
     * The handler runs inside messenger.call on this thread, and idling the main looper then runs
     * anything it posted there. A reply from the main thread is therefore already set on return,
     * while one from a worker thread may still have a null kind.
     */
    fun call(channel: String, method: String, arguments: Any?): BinaryMessenger.Reply {
        val reply = messenger.call(channel, method, arguments)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Runs the main thread until the reply arrives, for replies that come from another thread. */
    fun await(reply: BinaryMessenger.Reply, timeoutMs: Long = 10_000): BinaryMessenger.Reply {
        // The loop polls every 10 ms and idles the looper between sleeps so that results posted
        // back to the main thread get run. With the default it gives up after about ten seconds
        // and returns the reply with kind still null.
        val end = System.currentTimeMillis() + timeoutMs
        while (reply.kind == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }

    /**
     * newIntent reaches onNewIntent on the running activity, and idling afterwards lets posted
     * work finish before pushed is read.
     */
    fun deliver(intent: Intent) {
        controller.newIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The calls the app pushed to Dart since the last look, as (channel, method, arguments). */
    fun pushed(): List<Triple<String, String, Any?>> = messenger.sent.toList().also { messenger.sent.clear() }
}

@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        // An unset dart.script gives a null path, which File rejects. Blank lines are skipped, and
        // any other line that is not one whole JSON object makes JSONObject throw.
        val lines = File(System.getProperty("dart.script")).readLines()
            .filter { it.isNotBlank() }
            .map { JSONObject(it) }
        // An empty script still launches with ACTION_MAIN and makes no calls. For a script of a
        // SEND intent and then a getInitialMedia call, Dart launches with SEND and the loop starts
        // at the call.
        val first = lines.firstOrNull()
        val dart = Dart(if (first != null && first.has("action")) intentOf(first) else Intent(Intent.ACTION_MAIN))
        // The first line is dropped when it was the launch intent, so it is not delivered a second
        // time through onNewIntent.
        for (line in lines.drop(if (first != null && first.has("action")) 1 else 0)) {
            if (line.has("action")) {
                dart.deliver(intentOf(line))
                println("intent ${line.getString("action")}")
            } else {
                val method = line.getString("method")
                // Each call is awaited, so the lines run strictly in order. A line with neither
                // action nor channel makes getString throw.
                val reply = dart.await(dart.call(line.getString("channel"), method, plain(line.opt("arguments"))))
                // A notImplemented reply has a null value and prints only its kind.
                println("$method -> ${reply.kind ?: "no reply yet"} ${reply.value ?: ""}")
            }
            // This runs after every line and clears the list, so each push prints under the line
            // that caused it, and pushes made during launch print after the first line.
            dart.pushed().forEach { (channel, method, arguments) -> println("pushed $channel $method $arguments") }
        }
    }

    private fun intentOf(line: JSONObject): Intent {
        val intent = Intent(line.getString("action"))
        // optString gives an empty string for a missing key, and that is turned into null so no
        // data is set.
        val data = line.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)
        // Both are set in one call because setData clears the type and setType clears the data.
        intent.setDataAndType(data, line.optString("type").takeIf { it.isNotEmpty() })
        val extras = line.optJSONObject("extras") ?: JSONObject()
        for (key in extras.keys()) {
            // A JSON array becomes an ArrayList of Uri under any key. Other values become strings,
            // so an extra of 5 arrives as "5".
            when (val value = extras.get(key)) {
                // Shared items travel as URIs: one for SEND, a list for SEND_MULTIPLE.
                is JSONArray -> intent.putParcelableArrayListExtra(
                    key,
                    ArrayList((0 until value.length()).map { Uri.parse(value.getString(it)) }),
                )
                else -> if (key == Intent.EXTRA_STREAM) {
                    // A single EXTRA_STREAM goes in as a Uri so that a SEND reader finds a
                    // parcelable rather than a string.
                    intent.putExtra(key, Uri.parse(value.toString()))
                } else {
                    intent.putExtra(key, value.toString())
                }
            }
        }
        return intent
    }

    /**
     * This recursively turns org.json values into the maps and lists a handler expects as
     * arguments, so {"a":[1,null]} becomes a map of a to the list 1, null.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
