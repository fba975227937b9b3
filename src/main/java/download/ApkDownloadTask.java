/*
 * Opens the URL and fails on any status outside 2xx. It streams the body in 64 KiB reads into a
 * timestamped file in cache/updates and posts progress fractions for the token through
 * DownloadProgressNotifier. Any failure deletes the partial file and answers result with a failure
 * map. Every progress post and every answer goes through runOnUiThread, because Flutter's
 * MethodChannel.Result must be answered on the main thread.
 */
package download;

import app.channel.DownloadProgressNotifier;
import app.channel.MultiTaskRunnable;

import com.dalvinor.flutter.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an update package into cache/updates, pushing progress on the update channel, then
 * hands the file to MultiTaskRunnable's install step on the UI thread.
 */
public final class ApkDownloadTask implements Runnable {
    public final String url;
    public final MainActivity activity;
    public final String token;
    public final MethodChannel.Result result;

    public ApkDownloadTask(String url, MainActivity activity, String token, MethodChannel.Result result) {
        this.url = url;
        this.activity = activity;
        this.token = token;
        this.result = result;
    }

    @Override
    public void run() {
        File directory = new File(activity.getCacheDir(), "updates");
        directory.mkdirs();
        // The millisecond timestamp keeps each download in its own file, and the pruning step
        // below keeps this one by name.
        File target = new File(directory, "dalvinor-update-" + System.currentTimeMillis() + ".apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Integer division keeps 200 to 299: a 304 gives 3 and a 404 gives 4, and both fail.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            // -1 when the server sends no length, which turns off both progress and the size
            // check.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int lastPercent = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    // Progress is pushed once per whole percent, and only when the size is known.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    // Example: with total 10,000,000, three reads of 65,536 bytes make done
                    // 196,608 and percent 1, which is posted as 0.01. Later reads that stay at 1
                    // post nothing.
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        activity.runOnUiThread(new DownloadProgressNotifier(activity, token, percent / 100.0));
                    }
                }
            }
            // A connection that breaks early can end the stream before the announced size.
            if (total > 0 && done != total) {
                // Goes to the catch below like every other failure, so the short file is deleted.
                throw new IOException("incomplete download");
            }
        } catch (Exception e) {
            // The catch covers malformed URLs, bad status, stream errors and short bodies alike,
            // and each leaves no partial file behind.
            target.delete();
            activity.runOnUiThread(() -> result.success(MainActivity.buildResultMap("更新包下载失败，请稍后重试。", false)));
            return;
        }
        // Runs only after success, keeping the new file by name.
        activity.deleteOldUpdateFiles(directory, target.getName());
        // The same result object is handed on, and MultiTaskRunnable answers it from here.
        activity.runOnUiThread(new MultiTaskRunnable(activity, target, result, 0));
    }
}
