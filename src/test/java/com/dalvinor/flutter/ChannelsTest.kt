/*
 * Drives the app's method channels through the Dart test harness under Robolectric. Each test
 * calls a method by name with app(...) and reads the reply's value or its toString form ("success
 * …", "error code"). It hands new intents to the activity with deliver(...) and reads the calls
 * pushed back to Dart with pushed(). The tests cover shared files and links, widget and shortcut
 * actions, login links, opening URLs and files, media pickers, shortcuts, city lookup and audio
 * preparation for speech recognition. Test files hold their own name as content, so reading a copy
 * back shows which source it came from.
 */
package com.dalvinor.flutter

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.Intent.*
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import start.Dart
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.Locale

/** The device's geocoder: the app makes a fresh Geocoder per lookup, so ShadowGeocoder's per-instance list can't reach it. */
@Implements(Geocoder::class)
class CityGeocoder {
    /**
     * Ignores the coordinates and the max count and always answers one address with a fixed
     * locality and admin area, which the city test expects back as city and province.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int) =
        listOf(Address(Locale.CHINA).apply { locality = "杭州市"; adminArea = "浙江省" })
}

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * Evaluated on each access, so it returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The text defaults to the file's own name, which is what text() later compares a copied file
     * against.
     */
    private fun file(name: String, text: String = name) = File(app.filesDir, name).apply { writeText(text) }
    private fun uri(name: String) = Uri.fromFile(file(name))
    /**
     * Takes the path as Any? because reply values come untyped; a non-String value fails with a
     * cast exception.
     */
    private fun text(path: Any?) = File(path as String).readText()
    private fun eq(expected: Any?, actual: Any?) = assertEquals(expected, actual)

    @Test
    fun sharesAreCopiedHandedOutOnceThenPushed() {
        // The initial intent shares one PNG. getInitialMedia hands out a copy under
        // cacheDir/shared_media, not the original, and the second call answers empty.
        val d = Dart(Intent(ACTION_SEND).setType("image/png").putExtra(EXTRA_STREAM, uri("a.png")))
        val first = d.app("getInitialMedia").value as List<*>
        eq(File(app.cacheDir, "shared_media"), File(first.single() as String).parentFile)
        eq("a.png", text(first[0]))
        eq(emptyList<Any>(), d.app("getInitialMedia").value)
        // A share that arrives after start is pushed to Dart instead of being queued.
        d.deliver(
            Intent(ACTION_SEND_MULTIPLE).setType("application/octet-stream")
                .putParcelableArrayListExtra(EXTRA_STREAM, arrayListOf(uri("b.m4a"), uri("c.bin"), uri("d.mp4")))
                .putExtra(EXTRA_TEXT, "看看 https://ex.com/p?q=1). 好"),
        )
        val (_, method, args) = d.pushed().single()
        args as List<*>
        eq("sharedMedia", method)
        // Of b.m4a, c.bin and d.mp4, only the audio and video copies come back. They are followed
        // by the link taken from the text, with the trailing bracket and full stop left off.
        eq(listOf("b.m4a", "d.mp4", "https://ex.com/p?q=1"), args.take(2).map(::text) + args[2])
    }

    @Test
    fun widgetActionAndItsRecordingHandedOutOnceThenPushed() {
        // One send intent carries both a shared image and widget extras naming an action and a
        // recording path.
        val d = Dart(
            Intent(ACTION_SEND).putExtra(EXTRA_STREAM, uri("e.png"))
                .putExtra("dalvinor_widget_action", "open_transcription")
                .putExtra("dalvinor_widget_recording_path", "/r/1.m4a"),
        )
        eq(listOf("open_transcription"), d.app("getInitialWidgetAction").value)
        // After the singular call has answered, the plural name answers an empty list.
        eq(emptyList<Any>(), d.app("getInitialWidgetActions").value)
        val media = d.app("getInitialSharedMedia").value as List<*>
        eq("e.png", text((media[0] as Map<*, *>)["path"]))
        // No duration extra was sent, and the recording path comes back as given with durationMs
        // 0.
        eq(mapOf("path" to "/r/1.m4a", "durationMs" to 0L), media[1])
        eq(emptyList<Any>(), d.app("getInitialSharedMedia").value)
        // A search shortcut intent is pushed as widgetAction "search" on the shared-media channel.
        d.deliver(Intent("com.dalvinor.flutter.SHORTCUT_SEARCH"))
        eq(listOf(Triple("dalvinor/shared_media", "widgetAction", "search")), d.pushed())
    }

    @Test
    fun webLoginLinkHandedOutOnceThenPushed() {
        val d = Dart(Intent(ACTION_VIEW, Uri.parse("dalvinor://web-login?c=1")))
        eq(listOf("dalvinor://web-login?c=1"), d.app("getInitialWebLoginLink").value)
        eq(emptyList<Any>(), d.app("getInitialWebLoginLinks").value)
        d.deliver(Intent(ACTION_VIEW, Uri.parse("dalvinor://web-login?c=2")))
        // Only web-login links are pushed; the link with another host is not.
        d.deliver(Intent(ACTION_VIEW, Uri.parse("dalvinor://other?c=3")))
        eq(listOf(Triple("dalvinor/shared_media", "webLoginLink", "dalvinor://web-login?c=2")), d.pushed())
    }

    @Test
    fun openExternalTriesEachPackageAppUrlFirstThenAnyApp() {
        val d = Dart()
        // checkActivities(true) makes startActivity throw when nothing resolves, so only the
        // registered URL and package pairs can open.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        // Package a resolves only the web URL, b resolves both URLs, and the app URL also resolves
        // with no package set.
        for ((url, pkg) in listOf("https://x" to "a", "app://x" to "b", "https://x" to "b", "app://x" to null)) {
            pm.addResolveInfoForIntent(Intent(ACTION_VIEW, Uri.parse(url)).setPackage(pkg), ResolveInfo())
        }
        fun open(vararg pkgs: String): String {
            val args = mapOf("url" to "https://x", "appUrl" to "app://x", "androidPackages" to pkgs.toList())
            eq(true, d.app("openExternalUrl", args).value)
            return shadowOf(d.activity).nextStartedActivity.let { "${it.`package`} ${it.data}" }
        }
        // For a, the app URL does not resolve, so its web URL opens; a is tried before b.
        eq("a https://x", open("a", "b"))
        // c resolves nothing, so b is tried next, and b's app URL wins over its web URL.
        eq("b app://x", open("c", "b"))
        // With no listed package able to open it, the app URL goes to any app and the package
        // stays null.
        eq("null app://x", open("c"))
        eq(false, d.app("openExternal", mapOf("url" to "https://x", "packageName" to "c")).value)
        // The URL is trimmed before use. Blank or empty URLs answer false, even when an app URL is
        // given.
        eq(true, d.app("openExternal", mapOf("url" to " app://x ")).value)
        eq(false, d.app("openExternalUrl", mapOf("url" to " ", "appUrl" to "app://x")).value)
        eq(false, d.app("openExternal", mapOf("url" to "")).value)
    }

    @Test
    fun openLocalFileViewsACacheCopyByMimeThenAnyType() {
        val d = Dart()
        val path = mapOf("path" to file("n.txt", "hi").path)
        eq(true, d.app("openLocalFile", path).value)
        val seen = shadowOf(d.activity).nextStartedActivity
        // The file is shown as a copy served by the app's file provider, typed text/plain for
        // n.txt.
        eq("text/plain com.dalvinor.flutter.fileprovider", "${seen.type} ${seen.data!!.authority}")
        eq("/cache/open_files", seen.data!!.path!!.substringBeforeLast('/'))
        // A viewer reads the copy through the provider; a path out of the cache folder is refused.
        eq("hi", app.contentResolver.openInputStream(seen.data!!)!!.reader().readText())
        // Replaces the path with one that climbs from the cache root into files.
        val outside = seen.data!!.buildUpon().path("cache/../files/n.txt").build()
        assertThrows(FileNotFoundException::class.java) { app.contentResolver.openInputStream(outside) }
        // Only a viewer that takes any type is there now: text/plain fails, */* opens.
        shadowOf(app).checkActivities(true)
        val viewer = ComponentName("v", "v.V")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            viewer,
            IntentFilter(ACTION_VIEW).apply { addCategory(CATEGORY_DEFAULT); addDataType("x/y") },
        )
        eq(true, d.app("openLocalFile", path).value)
        eq("*/*", shadowOf(d.activity).nextStartedActivity.type)
        // A missing source file answers false, not an error.
        eq(false, d.app("openLocalFile", mapOf("path" to "/no/such.txt")).value)
    }

    @Test
    fun eachPickerStartsItsPickerAndCancelAnswersNull() {
        val d = Dart()
        val s = shadowOf(d.activity)
        // Each expected string holds the request code, the type, the collection URI's second path
        // segment and, in brackets, any extra intents the chooser offers.
        val picks = listOf(
            "pickMedia" to "6404 */* file", "pickImage" to "6401 image/* images", "pickVideo" to "6402 video/* video",
            "pickAudio" to "6403 audio/* audio", "pickImageGallery" to "6401 image/* images",
            "pickVideoGallery" to "6402 video/* video", "pickAudioLibrary" to "6404 audio/* audio [OPEN_DOCUMENT audio/* null]",
            "pickAudioVideoLibrary" to "6403 audio/* audio [PICK video/* video, OPEN_DOCUMENT */* null]",
        )
        for ((method, want) in picks) {
            val reply = d.app(method)
            val started = s.nextStartedActivityForResult
            // A chooser wraps the real pick intent in EXTRA_INTENT; without a chooser, the started
            // intent is the pick itself.
            val pick = started.intent.getParcelableExtra<Intent>(EXTRA_INTENT) ?: started.intent
            val more = started.intent.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)
                ?.joinToString(", ", " [", "]") { val i = it as Intent; "${i.action.substringAfterLast('.')} ${i.type} ${i.data?.pathSegments?.get(1)}" }
            // Each gallery pick keeps its collection URI beside the type.
            eq("$method $want", "$method ${started.requestCode} ${pick.type} ${pick.data?.pathSegments?.get(1)}${more.orEmpty()}")
            eq(ACTION_PICK, pick.action)
            // Cancelling with no data completes the pending reply with null.
            s.receiveResult(started.intent, RESULT_CANCELED, null)
            eq("success null", reply.toString())
        }
    }

    @Test
    fun pickedItemIsCopiedAndAnsweredWhileASecondPickerIsRefused() {
        val d = Dart()
        // The first picker stays pending, so any second pick is refused with picker_active.
        val reply = d.app("pickAudioVideoLibrary")
        eq("error picker_active", d.app("pickImage").toString())
        val s = shadowOf(d.activity)
        // A picker answers a content URI, read and closed through a ParcelFileDescriptor.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeText(name) }
        val picked = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", clip)
        // The answer is a file-provider content URI, not a path, so the item must be read through
        // the resolver and copied.
        s.receiveResult(s.nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(picked))
        val item = reply.value as Map<*, *>
        // Checks the type label, the display name and the copy's content, which is "clip.mp4"
        // because that was written as the file's text.
        eq(listOf("视频", "clip.mp4", "clip.mp4"), listOf(item["type"], item["name"], text(item["path"])))
    }

    @Test
    fun shortcutsFollowMembershipAndNotes() {
        val d = Dart()
        val manager = app.getSystemService(ShortcutManager::class.java)
        fun ids() = manager.dynamicShortcuts.map { it.id }.sorted()
        // Registering pins record_audio, and delivering the pinned shortcut's intent pushes that
        // id back to Dart.
        eq(true, d.app("registerVoiceShortcut").value)
        val voice = manager.pinnedShortcuts.single()
        eq("record_audio", voice.id)
        d.deliver(voice.intent)
        eq("record_audio", d.pushed().single().third)
        eq(true, d.app("updateShortcuts").value)
        eq(listOf("ai_assistant", "paste_link", "search"), ids())
        // Without membership or notes, only the paste-link and search shortcuts remain, under
        // shortcut_-prefixed ids that replace the earlier ones.
        d.app("setMemberShortcutsEnabled", mapOf("isMember" to false, "hasNotes" to false))
        eq(listOf("shortcut_paste_link", "shortcut_search"), ids())
        // Passing isMember alone adds the assistant and record-audio shortcuts.
        d.app("setMemberShortcutsEnabled", mapOf("isMember" to true))
        eq(listOf("shortcut_ai_assistant", "shortcut_paste_link", "shortcut_record_audio", "shortcut_search"), ids())
    }

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun currentCityAsksForPermissionThenAnswers() {
        val d = Dart()
        // Nothing is cached before a lookup, so the cached-location call answers null.
        eq("success null", d.app("resolveCityLocation").toString())
        val reply = d.app("resolveCurrentCity")
        // While a lookup waits for permission, a second request is refused with location_active.
        eq("error location_active", d.app("resolveCurrentCity").toString())
        val asked = shadowOf(d.activity).lastRequestedPermission
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location("gps").apply { latitude = 30.2; longitude = 120.1; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", fix)
        // Grant results -1 and 0 mean one permission denied and one granted. The lookup still
        // reads the last known GPS fix and geocodes it.
        d.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, 0))
        eq(mapOf("city" to "杭州市", "province" to "浙江省"), reply.value)
        // After a lookup, the cached-location call returns the same city map.
        eq(reply.value, d.app("resolveCityLocation").value)
    }

    @Test
    fun prepareAudioForAsrPassesThroughOrConvertsTo16kMonoWav() {
        val d = Dart()
        for (name in listOf("s.wav", "s.mp3", "s.flac")) {
            val path = file(name).path
            // WAV, MP3 and FLAC are passed through unchanged with converted false; the message
            // entry is dropped before the comparison.
            eq(mapOf("path" to path, "converted" to false), (d.app("prepareAudioForAsr", mapOf("path" to path)).value as Map<*, *>) - "message")
        }
        // 4410 stereo frames at 44.1 kHz: left i-2000, right i-1998.
        val pcm = ByteBuffer.allocate(4410 * 4).order(LITTLE_ENDIAN)
        for (i in 0 until 4410) pcm.putShort((i - 2000).toShort()).putShort((i - 1998).toShort())
        // Registers the raw PCM as one track for the file's path, so the shadow extractor serves
        // it as 44.1 kHz stereo.
        fun track(name: String, bytes: ByteArray) = file(name).path.also {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(it), MediaFormat.createAudioFormat("audio/x-t", 44100, 2), bytes)
        }
        // A pass-through decoder, so the decoded PCM equals the input frames.
        ShadowMediaCodec.addDecoder("audio/x-t", ShadowMediaCodec.CodecConfig(1000, 1000) { input, output -> output.put(input) })
        val done = d.app("prepareAudioForAsr", mapOf("path" to track("talk.m4a", pcm.array()))).value as Map<*, *>
        eq(true, done["converted"])
        val out = File(done["path"] as String)
        eq(File(app.cacheDir, "asr_media"), out.parentFile)
        val wav = ByteBuffer.wrap(out.readBytes()).order(LITTLE_ENDIAN)
        // Header fields: the RIFF size 3236 is 36 header bytes plus 3200 data bytes. Then 1
        // channel, 16000 Hz, a byte rate of 16000 × 2 = 32000, and 3200 data bytes for 1600
        // samples, which is the 0.1 s that 4410 frames last at 44.1 kHz.
        eq(listOf(3236, 1, 16000, 32000, 3200), listOf(wav.getInt(4), wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28), wav.getInt(40)))
        // Output sample n takes source frame n·441/160 (that is, 44100/16000), and averaging left
        // and right gives frame − 1999. For example, sample 1 reads frame 2: (-1998 + -1996)/2 =
        // -1997.
        eq((0 until 1600).map { it * 441 / 160 - 1999 }, (0 until 1600).map { wav.getShort(44 + 2 * it).toInt() })
        eq("error missing_path", d.app("prepareAudioForAsr").toString())
        // No path, an unreadable file and an empty track each answer their own error code.
        eq("error unreadable_source", d.app("prepareAudioForAsr", mapOf("path" to "/no/such.m4a")).toString())
        eq("error convert_failed", d.app("prepareAudioForAsr", mapOf("path" to track("empty.ogg", ByteArray(0)))).toString())
        // The failed conversions leave nothing behind: the converted WAV is the only file in
        // asr_media.
        eq(listOf(out.name), out.parentFile!!.list()!!.toList())
    }
}
