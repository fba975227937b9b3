/*
 * A single Runnable whose kind selects what run does with the untyped fields target, argument and
 * extra, each cast to the type its branch expects. Kind 0 installs a downloaded APK for
 * MainActivity and ends each return path by answering the MethodChannel result with a
 * buildResultMap message and success flag. Kinds 1 and 2 pass a WebView and a request to static
 * WebViewClientImpl methods, and any other kind goes to ExternalParser. Callers must match kind to
 * the argument types, or a cast throws ClassCastException.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dalvinor.flutter.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.io.File;
import java.io.InputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

/**
 * 按 kind 分派的 Runnable：0 安装已下载的更新包，1、2 转发 WebView 回调，其余交给 ExternalParser。
 */
public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public MultiTaskRunnable(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                File apkFile = (File) argument;
                MethodChannel.Result result = (MethodChannel.Result) extra;
                // A missing file is reported as a failure, and no install is tried.
                if (!apkFile.exists()) {
                    result.success(MainActivity.buildResultMap("安装包不存在，请重新检查更新。", false));
                    return;
                }
                // A non-null return is the message to show, and the install stops there.
                String userFacingError = activity.validateUpdatePackage(apkFile);
                if (userFacingError != null) {
                    result.success(MainActivity.buildResultMap(userFacingError, false));
                    return;
                }
                // Before Android O no per-app permission exists; from O onward, the app must be
                // allowed to request package installs.
                boolean installerAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || activity.getPackageManager().canRequestPackageInstalls();
                if (installerAvailable) {
                    String installError = activity.startInstaller(apkFile);
                    if (installError != null) {
                        result.success(MainActivity.buildResultMap(installError, false));
                        return;
                    }
                    // Reported as success once the system installer starts, because the user still
                    // has to confirm there.
                    result.success(MainActivity.buildResultMap("安装包已下载，请在系统安装页确认安装", true));
                    return;
                }
                // Saves the APK path under pendingUpdatePathKey before leaving for settings; the
                // message below tells the user the install continues on return.
                activity.getSharedPreferences(activity.updatePrefsName, Context.MODE_PRIVATE).edit().putString(activity.pendingUpdatePathKey, apkFile.getAbsolutePath()).apply();
                boolean opened = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // Opens the unknown-sources settings page for this package; NEW_TASK lets
                        // the activity start it as a new task.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        // Any exception from startActivity leaves opened false, which leads to the
                        // failure message.
                        opened = true;
                    } catch (Exception unused) {
                    }
                }
                if (opened) {
                    // A true flag here means the settings page opened, not that the install
                    // finished.
                    result.success(MainActivity.buildResultMap("请允许示例应用安装未知来源应用，返回示例应用后会继续安装。", true));
                    return;
                } else {
                    result.success(MainActivity.buildResultMap("无法打开安装权限设置，请稍后重试。", false));
                    return;
                }
            case 1:
                WebViewClientProxyApi.WebViewClientImpl.e((WebViewClientProxyApi.WebViewClientImpl) target, (WebView) argument, (WebResourceRequest) extra);
                return;
            case 2:
                WebViewClientProxyApi.WebViewClientImpl.s((WebViewClientProxyApi.WebViewClientImpl) target, (WebView) argument, (ClientCertRequest) extra);
                return;
            default:
                // Covers every kind other than 0, 1 and 2.
                ExternalParser.c((ExternalParser) target, (InputStream) argument, (Metadata) extra);
                return;
        }
    }
}
