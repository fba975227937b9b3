/*
 * Dispatches Flutter method-channel calls to native Android work, using the hosting MainActivity
 * as the holder of shared state and helpers. An instance in mode 0 answers only the APK download
 * request; instances in any other mode route the main app's calls for audio preparation, launcher
 * shortcuts, home-screen widgets, reminders, external links, location, media pickers and opening
 * local files. Several handlers read a queue kept on the activity and then empty it, so queued
 * items are handed to Dart once. Picker and location calls may park the MethodChannel.Result on
 * the activity instead of answering at once, and a second call is refused while one is parked.
 */
package app.channel

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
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
import download.ApkDownloadTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Holds no state of its own; all queues, pending results and request codes live on the activity
 * passed in, which several router instances can share.
 */
class MethodRouter(
    val activity: MainActivity,
    val mode: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Most branches answer the result before returning, but the download, location and picker
     * branches may hand it to other code to answer later.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Mode 0 serves only the APK download channel; any other mode routes the main app channel.
        if (mode == 0) {
            if (call.method == "downloadAndInstallApk") {
                val url = call.argument<String>("url")
                val token = call.argument<String>("token")
                // A missing or blank url is answered with false and no thread is started.
                if (url != null && !url.isBlank()) {
                    // The download runs on its own thread so the platform thread is not blocked;
                    // the result is handed to the task, so this branch does not answer it here.
                    Thread(ApkDownloadTask(url, activity, token, result)).start()
                } else {
                    result.success(false)
                }
            } else {
                result.notImplemented()
            }
            return
        }

        // These are the activity's own collections, not copies, so the clear() calls below change
        // state that the activity also sees.
        val webLoginLinks = activity.webLoginLinks
        val sharedMediaPaths = activity.sharedMediaPaths
        val widgetActions = activity.widgetActions

        when (call.method) {
            "prepareAudioForAsr" -> {
                val sourcePath = call.argument<String>("path")
                if (sourcePath.isNullOrBlank()) {
                    result.error("missing_path", "源文件路径为空", null)
                    return
                }

                val source = File(sourcePath)
                // A zero-length file is rejected like a missing one, so no conversion is attempted
                // on empty input.
                if (!source.exists() || !source.isFile || source.length() <= 0L) {
                    result.error("unreadable_source", "源文件不存在或无法读取", null)
                    return
                }

                val extension = source.extension.lowercase(Locale.ROOT)
                // The extension is lowercased first, so "Talk.MP3" passes through unchanged, while
                // "talk.m4a" goes on to conversion.
                if (extension in setOf("wav", "mp3", "flac")) {
                    result.success(
                        mapOf(
                            "path" to source.absolutePath,
                            "converted" to false,
                            "message" to "原格式可识别"
                        )
                    )
                    return
                }

                // Converted files go into a cache subfolder; the return value of mkdirs is not
                // checked, so a folder that cannot be made surfaces as a conversion error.
                val outputDir = File(activity.cacheDir, "asr_media").apply { mkdirs() }
                // The millisecond prefix keeps outputs apart when the same source is converted
                // twice, e.g. "memo.m4a" becomes "<millis>-<sanitized memo>.wav".
                val outputName = "${System.currentTimeMillis()}-${MainActivity.sanitizeFileName(source.nameWithoutExtension)}.wav"
                val output = File(outputDir, outputName)
                try {
                    activity.convertAudioToWav(source, output)
                    result.success(
                        mapOf(
                            "path" to output.absolutePath,
                            "converted" to true,
                            "message" to "已提取为 16k 单声道 WAV"
                        )
                    )
                } catch (e: Exception) {
                    // Removes any partly written output so a failed conversion leaves nothing
                    // behind in the cache.
                    output.delete()
                    result.error("convert_failed", e.message ?: "音频转换失败", null)
                }
            }
            "setMemberShortcutsEnabled" -> {
                // The two flags default differently: a missing isMember counts as false, while
                // hasNotes counts as true unless it is sent as false.
                val isMember = call.argument<Boolean>("isMember") == true
                val hasNotes = call.argument<Boolean>("hasNotes") != false
                // Dynamic shortcuts need API 25; below that nothing changes, yet the call still
                // reports success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    activity.getSystemService(ShortcutManager::class.java)?.let { shortcutManager ->
                        val shortcuts = mutableListOf<ShortcutInfo>()
                        if (hasNotes) {
                            shortcuts += activity.buildShortcut(
                                id = "shortcut_record_audio",
                                shortLabelRes = R.string.shortcut_record_audio_short,
                                longLabelRes = R.string.shortcut_record_audio_long,
                                action = "com.dalvinor.flutter.SHORTCUT_RECORD_AUDIO",
                                rank = 1
                            )
                        }
                        // Paste-link and search are added in every case, so the list holds from
                        // two to four shortcuts, e.g. a non-member without notes gets exactly
                        // these two.
                        shortcuts += listOf(
                            activity.buildShortcut(
                                id = "shortcut_paste_link",
                                shortLabelRes = R.string.shortcut_paste_link_short,
                                longLabelRes = R.string.shortcut_paste_link_long,
                                action = "com.dalvinor.flutter.SHORTCUT_PASTE_LINK",
                                rank = 2
                            ),
                            activity.buildShortcut(
                                id = "shortcut_search",
                                shortLabelRes = R.string.shortcut_search_short,
                                longLabelRes = R.string.shortcut_search_long,
                                action = "com.dalvinor.flutter.SHORTCUT_SEARCH",
                                rank = 3
                            )
                        )
                        if (isMember) {
                            shortcuts += activity.buildShortcut(
                                id = "shortcut_ai_assistant",
                                shortLabelRes = R.string.shortcut_ai_assistant_short,
                                longLabelRes = R.string.shortcut_ai_assistant_long,
                                action = "com.dalvinor.flutter.SHORTCUT_AI_ASSISTANT",
                                rank = 4
                            )
                        }
                        // Assigning the list replaces the whole dynamic set, so a shortcut left
                        // out here, such as the assistant after membership ends, is removed.
                        shortcutManager.dynamicShortcuts = shortcuts
                    }
                }
                // Success carries no value and does not say whether shortcuts were changed.
                result.success(null)
            }
            "requestPinReminderWidget" -> {
                val sizeName = call.argument<String>("size")
                // Pinning widgets from inside the app needs API 26; older systems get a message
                // telling the user to add the widget by hand, sent as success rather than as an
                // error.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    result.success("当前系统需要长按桌面手动添加记了么提醒小组件")
                    return
                }

                val manager = activity.getSystemService(AppWidgetManager::class.java)
                if (manager == null || !manager.isRequestPinAppWidgetSupported) {
                    result.success("当前桌面不支持应用内添加，请长按桌面添加记了么提醒小组件")
                    return
                }

                // A missing or unknown size, including any name not listed, falls back to the 1x1
                // provider.
                val provider = when (sizeName) {
                    "oneByTwo" -> ComponentName(activity, ReminderWidgetProvider1x2::class.java)
                    "oneByThree" -> ComponentName(activity, ReminderWidgetProvider1x3::class.java)
                    "oneByFour" -> ComponentName(activity, ReminderWidgetProvider1x4::class.java)
                    "twoByOne" -> ComponentName(activity, ReminderWidgetProvider2x1::class.java)
                    "twoByTwo" -> ComponentName(activity, ReminderWidgetProvider2x2::class.java)
                    "twoByThree" -> ComponentName(activity, ReminderWidgetProvider2x3::class.java)
                    "twoByFour" -> ComponentName(activity, ReminderWidgetProvider2x4::class.java)
                    "threeByOne" -> ComponentName(activity, ReminderWidgetProvider3x1::class.java)
                    "threeByTwo" -> ComponentName(activity, ReminderWidgetProvider3x2::class.java)
                    "threeByThree" -> ComponentName(activity, ReminderWidgetProvider3x3::class.java)
                    "threeByFour" -> ComponentName(activity, ReminderWidgetProvider3x4::class.java)
                    else -> ComponentName(activity, ReminderWidgetProvider1x1::class.java)
                }
                // True only means the launcher accepted the request to show its prompt, not that
                // the user went on to place the widget.
                val requested = manager.requestPinAppWidget(provider, null, null)

                result.success(
                    if (requested) {
                        "已向桌面发送小组件添加请求"
                    } else {
                        "小组件添加请求未被桌面接受"
                    }
                )
            }
            "syncReminders" -> {
                // A missing list becomes empty, which still saves an empty array.
                val reminders = call.argument<List<Map<String, Any>>>("reminders") ?: emptyList()
                try {
                    // On API 33 and above the notification permission is only requested; the call
                    // does not wait for the answer and saves the reminders whether or not it is
                    // granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            activity.notificationPermissionRequestCode
                        )
                    }
                    // Each reminder map becomes one JSONObject; any exception in building or
                    // saving is reported as reminder_sync_failed.
                    val payload = JSONArray()
                    reminders.forEach { reminder ->
                        payload.put(JSONObject(reminder))
                    }
                    ReminderWidgetHelper.saveReminders(activity, payload)
                    result.success("提醒已同步，桌面小组件已刷新")
                } catch (e: Exception) {
                    result.error("reminder_sync_failed", e.message ?: "提醒同步失败", null)
                }
            }
            "getInitialWidgetActions" -> {
                // The copy is taken before clearing, so the returned list keeps the actions while
                // the queue is emptied.
                val actions = widgetActions.toList()
                widgetActions.clear()
                result.success(actions)
            }
            "consumePendingWidgetRecordings" -> {
                // The same helper call is also made by getInitialSharedMedia, which appends its
                // entries to the shared media list.
                result.success(ReminderWidgetHelper.takeRecordings(activity))
            }
            "consumePendingWidgetQuickNotes" -> {
                // A missing key reads as "[]", and text that is not a JSON array is treated as an
                // empty array instead of failing the call.
                val preferences = activity.getSharedPreferences("dalvinor_reminders", Context.MODE_PRIVATE)
                val value = preferences.getString("widget_quick_notes_json", "[]") ?: "[]"
                val values = try {
                    JSONArray(value)
                } catch (_: Exception) {
                    JSONArray()
                }
                // The stored value is reset even when parsing failed, so unreadable data is
                // dropped rather than retried; apply writes asynchronously.
                preferences.edit().putString("widget_quick_notes_json", "[]").apply()
                // optString turns missing entries into empty strings and other values into text,
                // and blank results are dropped, e.g. ["buy milk", "", 5] yields ["buy milk",
                // "5"].
                result.success((0 until values.length()).mapNotNull { values.optString(it).takeIf { item -> item.isNotBlank() } })
            }
            "getInitialSharedMedia" -> {
                // Shared paths become {"path": p} maps and come first, followed by whatever the
                // helper returns.
                val values = sharedMediaPaths.map { mapOf("path" to it) } +
                    ReminderWidgetHelper.takeRecordings(activity)
                sharedMediaPaths.clear()
                result.success(
                    values
                )
            }
            "getInitialWebLoginLinks" -> {
                // Copied, then cleared, so each queued login link reaches Dart once.
                val values = webLoginLinks.toList()
                webLoginLinks.clear()
                result.success(values)
            }
            "openExternalUrl" -> {
                val url = call.argument<String>("url")
                val appUrl = call.argument<String>("appUrl")
                // A missing package list is treated as empty, which skips straight to untargeted
                // launches.
                val packageNames = call.argument<List<String>>("androidPackages").orEmpty()
                if (url.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                // The app link is tried before the plain url; blank values are dropped and
                // distinct removes the second copy when both are equal.
                val launchUrls = listOfNotNull(
                    appUrl?.takeIf { it.isNotBlank() },
                    url.takeIf { it.isNotBlank() }
                ).distinct()
                // Each non-blank package is tried with each link in order, stopping at the first
                // launch that succeeds, and only after all of them fail are the links tried with
                // no package; e.g. packages [A, B] and links [app, web] give A/app, A/web, B/app,
                // B/web, then app, web.
                val opened = packageNames
                    .filter { it.isNotBlank() }
                    .any { packageName ->
                        launchUrls.any { candidate ->
                            activity.launchUrl(candidate, packageName)
                        }
                    } || launchUrls.any { candidate ->
                    activity.launchUrl(candidate, null)
                }
                result.success(opened)
            }
            "resolveCurrentCity" -> {
                // Holding either location permission is enough to go ahead.
                val hasCoarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val hasFine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (!hasCoarse && !hasFine) {
                    // Only one permission request result can be parked, so an overlapping call
                    // gets location_active instead of replacing it.
                    if (activity.pendingPermissionResult != null) {
                        result.error("location_active", "A location request is already active", null)
                    } else {
                        // The result is stored before the permission dialog is requested and is
                        // not answered here.
                        activity.pendingPermissionResult = result
                        activity.requestPermissions(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ),
                            activity.locationPermissionRequestCode
                        )
                    }
                    return
                }
                // With permission already held, the result is passed on to be answered by the city
                // lookup.
                activity.resolveCityLocation(result)
            }
            "pickAudioLibrary" -> {
                // This slot is shared with the audio/video picker, so only one of them can be open
                // at a time.
                if (activity.pendingPickResult != null) {
                    result.error("picker_active", "A media picker is already open", null)
                    return
                }
                val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                // Data and type are set together because Intent.setType on its own would clear the
                // data URI given to the constructor.
                val audioIntent = Intent(Intent.ACTION_PICK, audioUri).apply {
                        setDataAndType(audioUri, "audio/*")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                val documentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "audio/*"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The chooser shows the audio picker plus a document opener offered as an extra
                // initial choice.
                val chooser = Intent.createChooser(audioIntent, "选择音频文件")
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(documentIntent))
                // The result is parked before starting the activity, and every failure path below
                // clears it again so later picker calls are not refused.
                activity.pendingPickResult = result
                try {
                    activity.startActivityForResult(chooser, activity.mediaPickRequestCode)
                } catch (_: ActivityNotFoundException) {
                    activity.pendingPickResult = null
                    // No app can handle the chooser, which is reported as not implemented rather
                    // than as an error.
                    result.notImplemented()
                } catch (_: Exception) {
                    activity.pendingPickResult = null
                    result.error("picker_failed", "Unable to open audio library", null)
                }
            }
            "pickAudioVideoLibrary" -> {
                if (activity.pendingPickResult != null) {
                    result.error("picker_active", "A media picker is already open", null)
                    return
                }
                val audioIntent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).apply {
                    setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // A second pick intent for the video collection, offered beside the audio one.
                val videoIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).apply {
                    setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The wildcard type combined with EXTRA_MIME_TYPES limits the document opener to
                // audio and video.
                val documentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "video/*"))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(audioIntent, "选择音频或视频")
                    .putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        arrayOf(videoIntent, documentIntent)
                    )
                // Parked the same way as in the audio-only picker, and cleared on each failure
                // below.
                activity.pendingPickResult = result
                try {
                    activity.startActivityForResult(chooser, activity.audioPickRequestCode)
                } catch (_: ActivityNotFoundException) {
                    activity.pendingPickResult = null
                    result.notImplemented()
                } catch (_: Exception) {
                    activity.pendingPickResult = null
                    result.error("picker_failed", "Unable to open audio/video library", null)
                }
            }
            "pickImageGallery" -> activity.startMediaPicker(result, "image/*", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, activity.imagePickRequestCode)
            "pickVideoGallery" -> activity.startMediaPicker(result, "video/*", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, activity.videoPickRequestCode)
            "openLocalFile" -> {
                val path = call.argument<String>("path")
                // Failures here are all reported as false rather than as errors, so Dart only
                // learns whether a viewer opened.
                if (path.isNullOrBlank()) {
                    result.success(false)
                    return
                }

                try {
                    val file = File(path)
                    if (!file.exists() || !file.isFile) {
                        result.success(false)
                        return
                    }

                    // The file is served from a cache copy, and FileProvider needs an authority
                    // matching a provider declared for it, here the package name plus
                    // ".fileprovider".
                    val cacheFile = activity.copyToOpenFilesCache(file)
                    val authority = "${activity.packageName}.fileprovider"
                    val uri = FileProvider.getUriForFile(activity, authority, cacheFile)
                    // NEW_TASK lets the viewer start in its own task, and the read grant lets it
                    // open the content URI.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, activity.mimeTypeFor(cacheFile))
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    try {
                        activity.startActivity(intent)
                        result.success(true)
                    } catch (_: ActivityNotFoundException) {
                        val genericIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "*/*")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.startActivity(genericIntent)
                        result.success(true)
                    }
                } catch (_: ActivityNotFoundException) {
                    result.success(false)
                } catch (_: Exception) {
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

}
