/*
 * A toggle: each start command either starts or stops a recording, depending only on whether a
 * recorder is held. Starting posts an ongoing notification and enters the foreground before
 * opening the microphone. It then writes AAC audio into an MPEG-4 file under
 * filesDir/widget_recordings. Stopping releases the recorder, queues the path and duration through
 * ReminderWidgetHelper.addRecording, posts a saved notice and ends the service.
 */
package com.dalvinor.flutter

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import android.os.IBinder
import android.os.SystemClock
import app.channel.ReminderWidgetHelper
import app.platform.NotificationHelper
import java.io.File

/**
 * Records the microphone for the reminder widget. The first press starts a recording in the
 * foreground; the next one stops it and queues the file for the app.
 */
class WidgetRecordingService : Service() {
    /**
     * A non-null recorder is the only sign that a recording is running, and it decides which way
     * the next tap goes.
     */
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The widget's record button delivers each tap here. START_NOT_STICKY keeps the system from
     * restarting the service after it has been killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        if (recorder == null) startRecording(manager) else stopRecording(manager)
        return START_NOT_STICKY
    }

    private fun startRecording(manager: NotificationManager) {
        if (NotificationHelper.getWidgetRecordingChannel(manager) == null) {
            manager.createNotificationChannel(NotificationHelper.createWidgetRecordingChannel())
        }
        val notification = NotificationHelper.createWidgetRecordingBuilder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("正在录音")
            .setContentText("再次点按小组件的录音按钮即可结束")
            .setOngoing(true)
            .build()
        // Comes first because the widget starts this service with getForegroundService, which
        // requires startForeground shortly after.
        startForeground(1, notification)
        // The millisecond timestamp gives each recording its own file name.
        val file = File(File(filesDir, "widget_recordings").apply { mkdirs() }, "widget-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        output = file
        // elapsedRealtime does not jump when the wall clock is changed, so the difference taken at
        // stop is the true length.
        startedAt = SystemClock.elapsedRealtime()
    }

    private fun stopRecording(manager: NotificationManager) {
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
        // Example: start at elapsed 10000 ms and stop at 73500 ms queues a duration of 63500.
        ReminderWidgetHelper.addRecording(this, output!!.absolutePath, SystemClock.elapsedRealtime() - startedAt)
        if (NotificationHelper.getGeneralChannel(manager) == null) {
            manager.createNotificationChannel(NotificationHelper.createGeneralChannel())
        }
        val notification = NotificationHelper.createGeneralBuilder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("录音已保存")
            .setContentText("打开应用即可转写")
            .build()
        // Id 2 differs from the foreground id 1, so removing the foreground notification next
        // leaves this notice on screen.
        manager.notify(2, notification)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
