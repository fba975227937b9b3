/*
 * Hosts the Flutter UI and answers two method channels: one for app updates, and one for shared
 * media, widget and shortcut actions, pickers, location and external links. Incoming intents are
 * parsed in onCreate and onNewIntent into three buffers (media paths, widget actions, web-login
 * links). Dart drains those buffers with the getInitial* calls, and later intents are also pushed
 * to Dart at once. An update install passes a path check under cache/updates and a package-name
 * and signing-certificate check; if install permission is missing, the path is saved and onResume
 * finishes the install once permission is granted. Picker and location flows park a single
 * MethodChannel.Result in a field and answer it from onActivityResult or
 * onRequestPermissionsResult, and a standalone converter decodes audio to 16 kHz mono 16-bit WAV.
 */
package com.dalvinor.flutter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.pm.Signature
import android.graphics.drawable.Icon
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import app.channel.MethodRouter
import app.channel.ReminderWidgetHelper

class MainActivity : FlutterActivity() {
    /**
     * Channel names must match the strings the Dart side uses to open the same MethodChannels.
     */
    private val sharedMediaChannelName = "dalvinor/shared_media"
    private val updateChannelName = "dalvinor/update"
    /**
     * Fixed output format for convertAudioToWav: 16000 frames per second and one channel, always
     * written as 16-bit samples.
     */
    private val outputSampleRate = 16000
    private val outputChannelCount = 1
    /**
     * Assigned in configureFlutterEngine and null before that, so the ?. calls in onNewIntent and
     * sendProgress do nothing until the engine is configured.
     */
    private var sharedMediaChannel: MethodChannel? = null
    /**
     * Exposed as a plain Java field, as are the two preference names below, so Java code can read
     * it directly.
     */
    @JvmField var updateChannel: MethodChannel? = null
    /**
     * Buffers filled by the extract helpers and emptied by the matching getInitial* calls, so an
     * item that arrives before Dart asks for it is not lost.
     */
    val sharedMediaPaths = mutableListOf<String>()
    val widgetActions = mutableListOf<String>()
    val webLoginLinks = mutableListOf<String>()
    /**
     * SharedPreferences file and key for an APK path saved while install permission is pending;
     * written by the installApk handler, read and removed in onResume.
     */
    @JvmField val updatePrefsName = "dalvinor_update"
    @JvmField val pendingUpdatePathKey = "pending_update_apk_path"

    /**
     * Runs once the engine is attached; both channels use the engine's binary messenger, and their
     * handlers are installed here.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        sharedMediaChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            sharedMediaChannelName,
        )
        updateChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, updateChannelName)
        val updateRouter = MethodRouter(this, 0)
        val appRouter = MethodRouter(this, 1)
        // installApk is handled inline; every other method on the update channel is forwarded to
        // updateRouter.
        updateChannel?.setMethodCallHandler { call, result ->
            if (call.method != "installApk") {
                updateRouter.onMethodCall(call, result)
                return@setMethodCallHandler
            }
            // A missing or whitespace-only filePath becomes an empty string and is rejected before
            // any file access.
            val filePath = call.argument<String>("filePath")?.trim().orEmpty()
            if (filePath.isEmpty()) {
                result.error("invalid_file", "安装包路径为空。", null)
                return@setMethodCallHandler
            }

            val apkFile = File(filePath)
            val updatesDir = File(cacheDir, "updates")
            // Canonical paths resolve .. segments and symlinks, so a path that only looks as if it
            // is under cache/updates fails the check; if canonicalisation throws, the raw path is
            // compared instead.
            val resolvedFilePath = runCatching { apkFile.canonicalPath }.getOrDefault(filePath)
            val updatesDirPath = runCatching { updatesDir.canonicalPath }.getOrDefault(updatesDir.path)
            // Appending the separator keeps sibling folders out: with cache/updates as the base,
            // cache/updates2/a.apk does not match, and neither does the directory itself.
            val isInsideUpdatesDir = resolvedFilePath.startsWith(updatesDirPath + File.separator)
            if (!isInsideUpdatesDir || !apkFile.exists() || !apkFile.isFile) {
                result.error("missing_file", "安装包不存在，请重新下载。", null)
                return@setMethodCallHandler
            }
            // Null means the package passed the name and certificate checks; any other value is a
            // user-facing reason sent back as the error message.
            val validationMessage = validateUpdatePackage(apkFile)
            if (validationMessage != null) {
                result.error("package_invalid", validationMessage, null)
                return@setMethodCallHandler
            }

            // From Android O the user must allow this app to install packages; without that, the
            // path is saved and the settings screen opens instead of the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !packageManager.canRequestPackageInstalls()
            ) {
                // The path is saved before leaving the app, so onResume can continue the install
                // once the user grants permission and returns.
                getSharedPreferences(updatePrefsName, MODE_PRIVATE)
                    .edit()
                    .putString(pendingUpdatePathKey, filePath)
                    .apply()
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(settingsIntent)
                    // Reports opened = true although only the settings screen has opened; the
                    // install itself starts later from onResume.
                    result.success(
                        buildResultMap("请允许附加吉了咩安装未知来源应用，然后返回此页面。", true),
                    )
                } catch (_: Exception) {
                    result.error("settings_failed", "无法打开安装权限设置，请稍后重试。", null)
                }
                return@setMethodCallHandler
            }

            // startInstaller returns null when the installer activity started, otherwise a message
            // for the error.
            val installMessage = startInstaller(apkFile)
            if (installMessage != null) {
                result.error("install_failed", installMessage, null)
                return@setMethodCallHandler
            }

            result.success(
                buildResultMap("正在打开系统安装器，请完成更新安装。", true),
            )
        }
        // Methods not matched in this chain fall through to appRouter at the end.
        sharedMediaChannel?.setMethodCallHandler { call, result ->
            if (call.method == "getInitialMedia") {
                // Sends a copy and then clears the buffer, so each buffered item reaches at most
                // one getInitial* call; the two other getInitial methods work the same way.
                result.success(sharedMediaPaths.toList())
                sharedMediaPaths.clear()
            } else if (call.method == "openExternal") {
                val url = call.argument<String>("url")?.trim().orEmpty()
                // The optional packageName limits which app may handle the link; launchUrl ignores
                // a blank value.
                val packageName = call.argument<String>("packageName")?.trim()
                if (url.isBlank()) {
                    result.success(false)
                } else {
                    result.success(launchUrl(url, packageName))
                }
            } else if (call.method == "getInitialWidgetAction") {
                result.success(widgetActions.toList())
                widgetActions.clear()
            } else if (call.method == "getInitialWebLoginLink") {
                result.success(webLoginLinks.toList())
                webLoginLinks.clear()
            } else if (call.method == "pickMedia") {
                // The general picker uses the MediaStore files collection with any MIME type; all
                // four pickers share the single pendingPickResult slot.
                startMediaPicker(
                    result,
                    "*/*",
                    MediaStore.Files.getContentUri("external"),
                    mediaPickRequestCode,
                )
            } else if (call.method == "registerVoiceShortcut") {
                // Publishing needs the shortcut API from Android 7.1; on older versions the call
                // still reports true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    VoiceShortcutReceiver.publishShortcut(this)
                }
                result.success(true)
            } else if (call.method == "pickImage") {
                startMediaPicker(
                    result,
                    "image/*",
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imagePickRequestCode,
                )
            } else if (call.method == "pickVideo") {
                startMediaPicker(
                    result,
                    "video/*",
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    videoPickRequestCode,
                )
            } else if (call.method == "pickAudio") {
                startMediaPicker(
                    result,
                    "audio/*",
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    audioPickRequestCode,
                )
            } else if (call.method == "updateShortcuts") {
                // Replaces the whole dynamic shortcut set with three entries ranked 0 to 2; each
                // shortcut intent carries an action that extractWidgetActions maps back to a
                // token.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    val shortcutManager = getSystemService(ShortcutManager::class.java)
                    shortcutManager.setDynamicShortcuts(
                        listOf(
                            buildShortcut(
                                "search",
                                R.string.shortcut_search_short,
                                R.string.shortcut_search_long,
                                MainActivity.actionSearch,
                                0,
                            ),
                            buildShortcut(
                                "paste_link",
                                R.string.shortcut_paste_link_short,
                                R.string.shortcut_paste_link_long,
                                MainActivity.actionPasteLink,
                                1,
                            ),
                            buildShortcut(
                                "ai_assistant",
                                R.string.shortcut_ai_assistant_short,
                                R.string.shortcut_ai_assistant_long,
                                MainActivity.actionAiAssistant,
                                2,
                            ),
                        ),
                    )
                    // Also re-enables the shortcut id record_audio, which is not part of the
                    // dynamic set published above.
                    shortcutManager.enableShortcuts(listOf("record_audio"))
                }
                result.success(true)
            } else if (call.method == "updateWidgetRecentRecordings") {
                // A missing recordingPaths argument is passed on as an empty list.
                ReminderWidgetHelper.replaceRecentRecordings(
                    this,
                    call.argument<List<String>>("recordingPaths") ?: emptyList(),
                )
                result.success(true)
            } else if (call.method == "resolveCityLocation") {
                resolveCityLocation(result)
            } else {
                appRouter.onMethodCall(call, result)
            }
        }
    }

    /**
     * Request codes tell the picker and permission callbacks apart from any other results that
     * reach this activity.
     */
    val imagePickRequestCode = 6401
    val videoPickRequestCode = 6402
    val audioPickRequestCode = 6403
    val mediaPickRequestCode = 6404
    val locationPermissionRequestCode = 6501
    val notificationPermissionRequestCode = 6502
    /**
     * At most one pick and one location request can be outstanding at a time; each field holds the
     * Dart result until its callback answers it and resets the field to null.
     */
    var pendingPickResult: MethodChannel.Result? = null
    var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * The launch intent only fills the buffers; nothing is pushed here because Dart fetches these
     * items itself with the getInitial* calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extractSharedMedia(intent)
        extractWidgetActions(intent)
        extractWebLoginLinks(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent for code that reads it later.
        setIntent(intent)
        // Later intents are pushed to Dart at once; the extract helpers also append to the
        // buffers, so these items stay there until the next getInitial* call clears them.
        val sharedPaths = extractSharedMedia(intent)
        if (sharedPaths.isNotEmpty()) {
            sharedMediaChannel?.invokeMethod("sharedMedia", sharedPaths)
        }
        extractWidgetActions(intent).forEach { action ->
            sharedMediaChannel?.invokeMethod("widgetAction", action)
        }
        extractWebLoginLinks(intent).forEach { url ->
            sharedMediaChannel?.invokeMethod("webLoginLink", url)
        }
    }

    private fun extractWebLoginLinks(intent: Intent?): List<String> {
        // Only VIEW intents whose URI has the scheme and host checked below qualify; the whole
        // URI, query included, is kept as one string.
        if (intent == null || intent.action != Intent.ACTION_VIEW) return emptyList()
        val uri = intent.data ?: return emptyList()
        if (uri.scheme != "dalvinor" || uri.host != "web-login") return emptyList()
        val url = uri.toString()
        webLoginLinks.add(url)
        return listOf(url)
    }

    private fun extractWidgetActions(intent: Intent?): List<String> {
        if (intent == null) return emptyList()
        // Known shortcut and widget actions map to fixed tokens; any other intent action falls
        // back to the widget action string extra, and a blank or missing value yields nothing.
        val action = when (intent.action) {
            MainActivity.actionOpenTranscription -> "open_transcription"
            MainActivity.actionSearch -> "search"
            MainActivity.actionNote -> "quick_note"
            MainActivity.actionPasteLink -> "paste_link"
            MainActivity.actionAiAssistant -> "ai_assistant"
            MainActivity.actionRecord -> "record_audio"
            else -> intent.getStringExtra("dalvinor_widget_action")
        }?.trim().orEmpty()
        if (action.isBlank()) return emptyList()
        // For open_transcription, a non-blank recording path extra is passed to
        // ReminderWidgetHelper.addRecording before the token is buffered.
        if (action == "open_transcription") {
            intent
                .getStringExtra("dalvinor_widget_recording_path")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { path -> ReminderWidgetHelper.addRecording(this, path, 0L) }
        }
        widgetActions.add(action)
        return listOf(action)
    }

    private fun extractSharedMedia(intent: Intent?): List<String> {
        if (intent == null) return emptyList()
        val action = intent.action
        // Only SEND and SEND_MULTIPLE are read: SEND_MULTIPLE gives a list of stream URIs and SEND
        // a single one, and a missing extra leaves the list empty.
        if (
            action != Intent.ACTION_SEND &&
            action != Intent.ACTION_SEND_MULTIPLE
        ) {
            return emptyList()
        }

        val refs = mutableListOf<Uri>()
        if (action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                refs.addAll(it)
            }
        } else {
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                refs.add(it)
            }
        }

        // The MIME type comes from the content resolver, then the intent type, then an empty
        // string. An item is kept when the type starts with audio, video, image or text, or when
        // its display name ends in a listed extension; an application/octet-stream item named
        // Report.PDF is kept because the name is lower-cased first.
        val localMediaPaths = refs.mapNotNull { uri ->
            val mimeType = contentResolver.getType(uri) ?: intent.type ?: ""
            val isMedia = mimeType.startsWith("audio/") ||
                mimeType.startsWith("video/") ||
                mimeType.startsWith("image/") ||
                mimeType.startsWith("text/") ||
                resolveDisplayName(uri).lowercase(Locale.ROOT).let { displayName ->
                    listOf(
                        "pdf", "doc", "docx", "xls", "xlsx", "md", "txt", "csv", "json",
                        "m4a", "mp3", "wav", "aac", "amr", "3gp", "opus", "ogg", "oga", "flac",
                        "mp4", "mov", "m4v", "webm", "mkv",
                        "png", "jpg", "jpeg", "gif", "webp", "heic",
                    ).any { extension -> displayName.endsWith(".$extension") }
                }
            if (!isMedia) return@mapNotNull null
            // Each kept item is copied into the cache; a failed copy returns null and mapNotNull
            // drops it, so one unreadable item does not stop the others.
            copyUriToCache(uri)
        }.toMutableList()

        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        val sharedLink = if (sharedText.isBlank()) {
            null
        } else {
            Regex("https?://[^\\s，。！？、]+")
                .find(sharedText)
                ?.value
                ?.trimEnd('，', '。', '！', '？', '、', ',', '.', '!', '?', ':', '：', ';', '；', ')', '）', ']', '】')
        }
        // The link, if any, is appended after the copied file paths in the same list.
        sharedLink?.let(localMediaPaths::add)

        sharedMediaPaths.addAll(localMediaPaths)
        return localMediaPaths
    }

    fun startMediaPicker(
        result: MethodChannel.Result,
        type: String,
        baseUri: Uri,
        requestCode: Int,
    ) {
        // Only one picker may be open at a time; a second request is rejected rather than
        // overwriting the stored result.
        if (pendingPickResult != null) {
            result.error("picker_active", "A media picker is already open", null)
            return
        }

        // The returned URI is read right away in onActivityResult, by copying it into the cache,
        // while the grant is still valid.
        val intent = Intent(Intent.ACTION_PICK, baseUri).apply {
            setDataAndType(baseUri, type)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // The result is stored before launching so onActivityResult can find it; both failure
        // branches clear it again so later picks are not blocked.
        pendingPickResult = result
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, requestCode)
        } catch (_: ActivityNotFoundException) {
            pendingPickResult = null
            // When no app handles ACTION_PICK for this collection, Dart receives notImplemented.
            result.notImplemented()
        } catch (_: Exception) {
            pendingPickResult = null
            result.error("picker_failed", "Unable to open media gallery", null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the super call.
        if (
            requestCode != imagePickRequestCode &&
            requestCode != videoPickRequestCode &&
            requestCode != audioPickRequestCode &&
            requestCode != mediaPickRequestCode
        ) {
            return
        }

        // A result with no pending caller is ignored; the field is cleared before answering so
        // each Result gets exactly one reply.
        val result = pendingPickResult ?: return
        pendingPickResult = null

        // Cancelling and returning no URI both answer null, not an error.
        if (resultCode != RESULT_OK) {
            result.success(null)
            return
        }

        val uri = data?.data
        if (uri == null) {
            result.success(null)
            return
        }

        val localPath = copyUriToCache(uri)
        if (localPath == null) {
            result.error("copy_failed", "Unable to read selected media", null)
            return
        }

        // Image and video picks take their label from the request code. Audio and general picks
        // take it from the MIME type, then from a video file extension, and anything left gets the
        // audio label.
        val type = when {
            requestCode == imagePickRequestCode -> "图片"
            requestCode == videoPickRequestCode -> "视频"
            else -> {
                val mimeType = contentResolver.getType(uri).orEmpty()
                when {
                    mimeType.startsWith("video/") -> "视频"
                    mimeType.startsWith("audio/") -> "音频"
                    else -> {
                        val displayName = resolveDisplayName(uri).lowercase(Locale.ROOT)
                        if (
                            listOf("mp4", "mov", "m4v", "webm", "mkv").any {
                                displayName.endsWith(".$it")
                            }
                        ) {
                            "视频"
                        } else {
                            "音频"
                        }
                    }
                }
            }
        }

        // The display name is resolved again from the original URI, so it keeps its unsanitised
        // form while path points at the cache copy.
        result.success(
            mapOf(
                "type" to type,
                "name" to resolveDisplayName(uri),
                "path" to localPath,
            ),
        )
    }

    /**
     * Returns the absolute path of the cache copy, or null if the provider gives no stream or any
     * step throws.
     */
    private fun copyUriToCache(uri: Uri): String? {
        return try {
            val cacheDir = File(cacheDir, "shared_media")
            cacheDir.mkdirs()

            val safeName = sanitizeFileName(resolveDisplayName(uri).ifBlank { "shared-media" })
            // The millisecond prefix keeps repeated shares of the same name apart;
            // sanitizeFileName turns "my song (1).mp3" into my_song__1_.mp3.
            val file = File(cacheDir, "${System.currentTimeMillis()}-$safeName")
            contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            file.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copies a local file into cache/open_files under a timestamped, sanitised name; unlike
     * copyUriToCache, IO errors are not caught and reach the caller.
     */
    fun copyToOpenFilesCache(source: File): File {
        val openFilesDir = File(cacheDir, "open_files")
        openFilesDir.mkdirs()
        val safeName = sanitizeFileName(source.name.ifBlank { "attachment" })
        val target = File(openFilesDir, "${System.currentTimeMillis()}-$safeName")
        FileInputStream(source).use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        return target
    }

    fun mimeTypeFor(file: File): String {
        val extension = file.extension.lowercase(Locale.US)
        if (extension.isNotEmpty()) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { return it }
        }
        return "*/*"
    }

    /**
     * This deletes only regular files named dalvinor-update-*. A null keepName removes all of them.
     */
    fun deleteOldUpdateFiles(directory: File, keepName: String?) {
        // listFiles returns null for a missing or unreadable directory, and then nothing is
        // deleted; failed deletions are ignored.
        directory.listFiles()?.forEach { file ->
            if (file.isFile && file.name.startsWith("dalvinor-update-") && file.name != keepName) {
                file.delete()
            }
        }
    }

    // Decodes the first audio track and writes it as 16-bit PCM WAV, downmixed to
    // mono and resampled to the output rate by picking the nearest source frame.
    fun convertAudioToWav(source: File, target: File) {
        val channelCount = outputChannelCount
        val sampleRate = outputSampleRate
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var output: RandomAccessFile? = null
        try {
            extractor.setDataSource(source.absolutePath)
            var trackIndex = -1
            var trackFormat: MediaFormat? = null
            // Only the first track whose MIME type starts with audio/ is used; a file without one
            // fails with IllegalArgumentException.
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = index
                    trackFormat = format
                    break
                }
            }
            if (trackFormat == null) {
                throw IllegalArgumentException("未找到可识别的音频轨道")
            }
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalArgumentException("音频格式缺少 MIME 信息")
            extractor.selectTrack(trackIndex)
            // Asks the decoder for 16-bit PCM output, which the two-bytes-per-sample arithmetic
            // below depends on.
            trackFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            // These are starting values for when the container lacks the keys; the decoder's own
            // output format replaces them when INFO_OUTPUT_FORMAT_CHANGED arrives.
            var inputSampleRate = if (trackFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else {
                44100
            }
            var inputChannels = if (trackFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else {
                1
            }
            val decoder = MediaCodec.createDecoderByType(mime)
            codec = decoder
            // The decoder is configured from the track format, including the requested PCM
            // encoding, with no surface or crypto attached.
            decoder.configure(trackFormat, null, null, 0)
            decoder.start()
            val file = RandomAccessFile(target, "rw")
            output = file
            var dataBytes = 0L
            // A placeholder header with a zero data length reserves the first 44 bytes; it is
            // rewritten with the real size once decoding ends.
            writeWavHeader(file, sampleRate, channelCount, 0L)
            val info = MediaCodec.BufferInfo()
            var outputDone = false
            var inputDone = false
            var inputFrames = 0L
            var outputFrames = 0L
            // One loop feeds compressed samples and drains decoded PCM, each wait capped at 10000
            // microseconds; it ends only when an output buffer carries the end-of-stream flag.
            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(10000L)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        val sampleSize = if (inputBuffer == null) {
                            -1
                        } else {
                            inputBuffer.clear()
                            extractor.readSampleData(inputBuffer, 0)
                        }
                        if (sampleSize >= 0) {
                            // Each compressed sample is queued with its presentation time before
                            // the extractor moves on to the next one.
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        } else {
                            // Once the extractor has no samples left, an empty buffer with the
                            // end-of-stream flag is queued, and no more input is requested after
                            // that.
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                }
                val outputIndex = decoder.dequeueOutputBuffer(info, 10000L)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val outputFormat = decoder.outputFormat
                    // Decoded output in any other PCM encoding is rejected because the parsing
                    // below reads two bytes per sample.
                    if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                    ) {
                        throw IllegalStateException("暂不支持该音频编码")
                    }
                    if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        inputSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    }
                    if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        inputChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                } else if (outputIndex >= 0) {
                    val outputBuffer = decoder.getOutputBuffer(outputIndex)
                    if (outputBuffer != null && info.size > 0) {
                        outputBuffer.position(info.offset)
                        outputBuffer.limit(info.offset + info.size)
                        val size = info.size
                        val bytes = ByteArray(size)
                        outputBuffer.get(bytes)
                        // This is checked for every buffer because the rates may come from the
                        // decoder's reported format, and a zero channel count would break the
                        // frame size and the division below.
                        if (inputSampleRate <= 0 || inputChannels <= 0) {
                            throw IllegalStateException("音频采样率或声道数异常")
                        }
                        // inputFrames counts source frames seen before this buffer and endFrame
                        // counts them up to its end; a trailing partial frame is dropped by the
                        // integer division.
                        val frameSize = inputChannels * 2
                        val frameCount = size / frameSize
                        val endFrame = inputFrames + frameCount
                        var written = 0L
                        // Output frame n takes source frame floor(n * inputRate / 16000). With
                        // 44100 Hz input and a first buffer of 1024 frames, n runs from 0 to 371,
                        // because 44100 * 372 reaches 1024 * 16000, and n = 371 picks source frame
                        // 1022; outputFrames carries over into the next buffer.
                        while (true) {
                            val scaledPosition = inputSampleRate * outputFrames
                            val targetRate = sampleRate.toLong()
                            if (scaledPosition >= endFrame * targetRate) {
                                break
                            }
                            val frame = (scaledPosition / targetRate - inputFrames).toInt()
                            // A source frame outside this buffer is skipped, but outputFrames
                            // still advances.
                            if (frame >= 0 && frame < frameCount) {
                                val frameOffset = frame * frameSize
                                var sum = 0
                                for (channel in 0 until inputChannels) {
                                    val index = channel * 2 + frameOffset
                                    // The low byte is masked to 0..255 while the high byte keeps
                                    // its sign, giving a signed sample: bytes 0x34 and 0xFF give
                                    // -256 or 52 = -204.
                                    val low = bytes[index].toInt() and 0xff
                                    sum += (bytes[index + 1].toInt() shl 8) or low
                                }
                                // Channels are averaged with truncating integer division: stereo
                                // samples 1000 and -3001 sum to -2001 and write -1000.
                                writeShortLE(file, sum / inputChannels)
                                written += 2L
                            }
                            outputFrames += 1L
                        }
                        dataBytes += written
                        inputFrames = endFrame
                    }
                    // The end-of-stream flag is read before the buffer goes back to the codec.
                    outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    decoder.releaseOutputBuffer(outputIndex, false)
                }
            }
            // A stream that decodes to no samples is an error rather than an empty WAV.
            if (dataBytes <= 0L) {
                throw IllegalStateException("音频转换后没有可识别的声音数据")
            }
            // Rewrites the header now that dataBytes is known; writeWavHeader clamps sizes above
            // Int.MAX_VALUE.
            writeWavHeader(file, sampleRate, channelCount, dataBytes)
        } finally {
            // Each resource is released in its own try, so one failing release does not skip the
            // rest; exceptions from the conversion itself still propagate after cleanup.
            try {
                codec?.stop()
            } catch (_: Exception) {
            }
            try {
                codec?.release()
            } catch (_: Exception) {
            }
            try {
                extractor.release()
            } catch (_: Exception) {
            }
            try {
                output?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row of a provider query; if the query throws, returns no
     * row or lacks the column, it falls back to the URI's last path segment and then to
     * shared-media.
     */
    private fun resolveDisplayName(uri: Uri): String {
        try {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && index >= 0) return cursor.getString(index)
            }
        } catch (_: Exception) {
            // Fallback below.
        }
        return uri.lastPathSegment ?: "shared-media"
    }

    companion object {
        /**
         * Intent actions set on shortcut and widget intents and matched in extractWidgetActions;
         * both sides must use the same strings.
         */
        private const val actionOpenTranscription =
            "com.dalvinor.flutter.WIDGET_OPEN_TRANSCRIPTION"
        private const val actionSearch = "com.dalvinor.flutter.SHORTCUT_SEARCH"
        private const val actionPasteLink = "com.dalvinor.flutter.SHORTCUT_PASTE_LINK"
        private const val actionAiAssistant = "com.dalvinor.flutter.SHORTCUT_AI_ASSISTANT"
        private const val actionNote = "com.dalvinor.flutter.WIDGET_QUICK_NOTE"
        private const val actionRecord = "com.dalvinor.flutter.SHORTCUT_RECORD_AUDIO"

        /**
         * Shape of the success payload for update calls; JvmStatic lets Java call it as a static
         * method.
         */
        @JvmStatic
        fun buildResultMap(message: String, opened: Boolean): Map<String, Any> =
            mapOf(
                "opened" to opened,
                "message" to message,
            )

        /**
         * Replaces each character outside ASCII letters, digits, dot, underscore and hyphen with
         * an underscore, so path separators and spaces cannot survive.
         */
        fun sanitizeFileName(name: String): String =
            name.replace(Regex("""[^a-zA-Z0-9._-]"""), "_")

        /**
         * Writes the low 32 bits least significant byte first, as WAV requires: 32000 (0x7D00)
         * becomes 00 7D 00 00.
         */
        private fun writeIntLE(file: RandomAccessFile, value: Int) {
            file.write(value and 0xff)
            file.write((value shr 8) and 0xff)
            file.write((value shr 16) and 0xff)
            file.write((value shr 24) and 0xff)
        }

        /**
         * Writes only the low 16 bits, least significant byte first; a negative sample such as
         * -204 becomes 34 FF.
         */
        private fun writeShortLE(file: RandomAccessFile, value: Int) {
            file.write(value and 0xff)
            file.write((value shr 8) and 0xff)
        }

        // 44-byte PCM WAV header for 16-bit samples; sizes are clamped to Int range.
        private fun writeWavHeader(
            file: RandomAccessFile,
            sampleRate: Int,
            channels: Int,
            dataLength: Long,
        ) {
            // For the 16000 Hz mono output, byteRate is 32000 and blockAlign is 2.
            val byteRate = sampleRate * channels * 16 / 8
            val blockAlign = channels * 16 / 8
            // Writing always starts at offset 0, which lets the second call overwrite the
            // placeholder header.
            file.seek(0L)
            file.writeBytes("RIFF")
            // The RIFF size counts everything after this field, 36 header bytes plus the data:
            // 32036 for one second of output.
            writeIntLE(file, (36L + dataLength).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            file.writeBytes("WAVE")
            file.writeBytes("fmt ")
            // A 16-byte fmt chunk with format code 1, plain PCM.
            writeIntLE(file, 16)
            writeShortLE(file, 1)
            writeShortLE(file, channels)
            writeIntLE(file, sampleRate)
            writeIntLE(file, byteRate)
            writeShortLE(file, blockAlign)
            writeShortLE(file, 16)
            file.writeBytes("data")
            writeIntLE(file, dataLength.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        }
    }

    /**
     * Each shortcut opens this activity with the given action, so the shortcut arrives through
     * onCreate or onNewIntent as a widget action token; it needs Android 7.1, and its only caller
     * here checks the version first.
     */
    fun buildShortcut(
        id: String,
        shortLabelRes: Int,
        longLabelRes: Int,
        action: String,
        rank: Int,
    ): ShortcutInfo = ShortcutInfo.Builder(this, id)
        .setShortLabel(getString(shortLabelRes))
        .setLongLabel(getString(longLabelRes))
        .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
        .setIntent(Intent(this, MainActivity::class.java).setAction(action))
        .setRank(rank)
        .build()

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Notification permission results are accepted but not acted on.
            notificationPermissionRequestCode -> {
                return
            }
            // Answers the stored location request once: any granted entry retries
            // resolveCityLocation, and a denial or an empty grant array answers null.
            locationPermissionRequestCode -> {
                val result = pendingPermissionResult ?: return
                pendingPermissionResult = null
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    resolveCityLocation(result)
                } else {
                    result.success(null)
                }
            }
        }
    }

    /**
     * Every failure path answers null instead of an error, including a SecurityException, no known
     * location, no geocoder result and no place name.
     */
    fun resolveCityLocation(result: MethodChannel.Result) {
        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val bestLocation = locationManager.bestLastLocation()
            if (bestLocation == null) {
                result.success(null)
                return
            }

            val address = Geocoder(this, Locale.getDefault())
                .getFromLocation(bestLocation.latitude, bestLocation.longitude, 1)
                ?.firstOrNull()
            // Falls back from the locality to the sub-administrative area and then to the
            // administrative area; province is the administrative area or an empty string.
            val city = address?.locality ?: address?.subAdminArea ?: address?.adminArea
            if (city.isNullOrBlank()) {
                result.success(null)
                return
            }
            result.success(
                mapOf(
                    "city" to city,
                    "province" to (address?.adminArea.orEmpty()),
                ),
            )
        } catch (_: SecurityException) {
            result.success(null)
        } catch (_: Exception) {
            result.success(null)
        }
    }

    /**
     * Collects the last known fix from each enabled provider, skipping any that throw, and picks
     * the most recent by timestamp rather than the most accurate; the result is null when no
     * provider has a fix.
     */
    private fun LocationManager.bestLastLocation(): Location? {
        val candidates = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { provider ->
            try {
                if (isProviderEnabled(provider)) getLastKnownLocation(provider) else null
            } catch (_: Exception) {
                null
            }
        }
        return candidates.maxByOrNull { it.time }
    }

    private fun sendProgress(fileId: String?, progress: Double) {
        // Calls without a fileId are skipped; the invoke is posted to the UI thread because
        // Flutter channel messages must be sent from the platform thread.
        if (fileId.isNullOrBlank()) return
        runOnUiThread {
            sharedMediaChannel?.invokeMethod(
                "downloadProgress",
                mapOf(
                    "fileId" to fileId,
                    "progress" to progress,
                ),
            )
        }
    }

    /**
     * Returns true once an activity has started; a bad URI, no handler, or a named package that
     * cannot handle the link all return false.
     */
    fun launchUrl(url: String, packageName: String?): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (!packageName.isNullOrBlank()) {
                    setPackage(packageName)
                }
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Continues an install parked by the installApk handler once install permission is
        // available, running the directory and package checks again on the saved file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
            val preferences = getSharedPreferences(updatePrefsName, MODE_PRIVATE)
            val filePath = preferences.getString(pendingUpdatePathKey, null)?.trim().orEmpty()
            if (filePath.isNotEmpty()) {
                val pendingFile = File(filePath)
                val pendingUpdatesDir = File(cacheDir, "updates")
                val isInsideUpdatesDir = try {
                    pendingFile.canonicalPath.startsWith(pendingUpdatesDir.canonicalPath + File.separator)
                } catch (_: Exception) {
                    false
                }
                if (isInsideUpdatesDir && pendingFile.exists()) {
                    if (validateUpdatePackage(pendingFile) == null) {
                        // The saved path is cleared in every branch, and before the installer
                        // starts, so a later resume does not launch it again; the installer's
                        // error message is not used here.
                        clearPendingUpdate()
                        startInstaller(pendingFile)
                    } else {
                        clearPendingUpdate()
                    }
                } else {
                    clearPendingUpdate()
                }
            }
        }
    }

    private fun clearPendingUpdate() {
        getSharedPreferences(updatePrefsName, MODE_PRIVATE)
            .edit()
            .remove(pendingUpdatePathKey)
            .apply()
    }

    fun startInstaller(apkFile: File): String? {
        // The authority must match a FileProvider this app declares under that name; getUriForFile
        // runs outside the try, so its exceptions reach the caller rather than becoming a message.
        val apkUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            apkFile,
        )
        // Gives the installer temporary read access to the content URI; NEW_TASK lets it start as
        // a separate task.
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Null means the installer started; otherwise the caller gets a short user-facing reason.
        return try {
            startActivity(installIntent)
            null
        } catch (_: SecurityException) {
            "无法启动系统安装器，请稍后重试。"
        } catch (_: ActivityNotFoundException) {
            "没有找到可用的系统安装器。"
        } catch (_: Exception) {
            "无法启动系统安装器，请稍后重试。"
        }
    }

    fun validateUpdatePackage(apkFile: File): String? {
        // From Android P, signing certificates are read through signingInfo, and on earlier
        // versions through the deprecated signatures flag; the APK and the installed app are read
        // with the same flag.
        val packageFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        val archiveInfo =
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                packageFlags,
            )
                ?: return "下载的安装包无法识别，请重新检查更新。"

        // The archive must carry this app's own package name.
        if (archiveInfo.packageName != packageName) {
            return "安装包不是记了么官方包，请重新检查更新。"
        }

        val installedInfo =
            try {
                packageManager.getPackageInfo(packageName, packageFlags)
            } catch (_: Exception) {
                null
            } ?: return "无法读取当前应用签名，请从官网重新下载安装。"

        val installedSignatures = signatureHashes(installedInfo.signatures())
        val archiveSignatures = signatureHashes(archiveInfo.signatures())
        // The check fails when either side yields no certificates.
        if (installedSignatures.isEmpty() || archiveSignatures.isEmpty()) {
            return "无法校验安装包证书，请从官网重新下载安装。"
        }
        // One shared certificate hash is enough to accept the package.
        if (installedSignatures.intersect(archiveSignatures).isEmpty()) {
            return "安装包证书与当前应用不一致，请确认下载来源或卸载旧包后安装。"
        }
        return null
    }

    /**
     * With several signers only the current signer set is returned; with one signer the
     * certificate history is returned, which also holds earlier certificates if the signing key
     * was rotated.
     */
    private fun PackageInfo.signatures(): List<Signature> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = signingInfo
            if (signingInfo != null) {
                val signatures = if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
                if (signatures != null) return signatures.toList()
            }
        } else {
            @Suppress("DEPRECATION")
            val signatures = this.signatures
            if (signatures != null) return signatures.toList()
        }
        return emptyList()
    }

    /**
     * Each certificate becomes a 64-character lowercase hex SHA-256 of its encoded bytes; the set
     * removes duplicates so certificates can be compared by value.
     */
    private fun signatureHashes(signatures: List<Signature>): Set<String> {
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xff) }
        }.toSet()
    }
}
