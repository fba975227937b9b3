/*
 * Holds an activity, a token and a progress value, and when run sends the token and progress to
 * Flutter as an updateDownloadProgress call on the activity's updateChannel.
 */
package app.channel;

import com.dalvinor.flutter.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** 通过 MethodChannel 向 Flutter 端推送下载进度的 Runnable。 */
public final class DownloadProgressNotifier implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final double progress;

    public DownloadProgressNotifier(MainActivity activity,
                                    String token,
                                    double progress) {
        this.activity = activity;
        this.token = token;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The field is read once, so the null check and the call use the same channel.
        MethodChannel channel = activity.updateChannel;
        // With no channel at run time, the update is dropped without an error.
        if (channel != null) {
            channel.invokeMethod(
                    "updateDownloadProgress",
                    MapsKt.mapOf(
                            new Pair("token", token),
                            new Pair("progress", progress)
                    )
            );
        }
    }
}
