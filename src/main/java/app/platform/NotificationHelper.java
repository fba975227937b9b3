/*
 * Groups one-call wrappers over Android APIs: notification channels and builders,
 * foreground-service start, widget pinning, configuration color mode and temp-file creation. Three
 * channel ids are used: widget recording, reminders alarm and general. Each create method builds a
 * channel with a fixed id, display name and importance; the matching get method looks that id up
 * on a NotificationManager and returns null until the channel is registered. Builders post to a
 * channel by id, so a notification is not shown if its channel was never created.
 */
package app.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.dalvinor.flutter.WidgetRecordingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;

public abstract class NotificationHelper {
    public static void emptyCompat() {
    }

    public static NotificationChannel getWidgetRecordingChannel(NotificationManager manager) {
        return manager.getNotificationChannel("dalvinor_widget_recording");
    }

    public static NotificationChannel createWidgetRecordingChannel() {
        // Low importance shows without sound. Once the channel is registered, the app cannot raise
        // its importance; only a new id would apply a change.
        return new NotificationChannel("dalvinor_widget_recording", "记了么桌面录音", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createWidgetRecordingBuilder(WidgetRecordingService service) {
        return new Notification.Builder(service, "dalvinor_widget_recording");
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // The started service must call startForeground soon after starting, or the system stops
        // it.
        context.startForegroundService(intent);
    }

    public static NotificationChannel getRemindersAlarmChannel(NotificationManager manager) {
        return manager.getNotificationChannel("dalvinor_reminders_alarm_v1");
    }

    public static NotificationChannel createRemindersAlarmChannel() {
        // High importance allows sound and heads-up display.
        return new NotificationChannel("dalvinor_reminders_alarm_v1", "记了么闹钟提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelShowBadge(NotificationChannel channel) {
        // Badge and vibration settings take effect only if set before the channel is registered
        // with the manager.
        channel.setShowBadge(true);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static Notification.Builder createRemindersAlarmBuilder(Context context) {
        return new Notification.Builder(context, "dalvinor_reminders_alarm_v1");
    }

    public static NotificationChannel getGeneralChannel(NotificationManager manager) {
        return manager.getNotificationChannel("dalvinor_general_v1");
    }

    public static NotificationChannel createGeneralChannel() {
        // Default importance plays sound but does not show heads-up display.
        return new NotificationChannel("dalvinor_general_v1", "记了么通知", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder createGeneralBuilder(WidgetRecordingService service) {
        return new Notification.Builder(service, "dalvinor_general_v1");
    }

    public static void openCreate() {
        StandardOpenOption openOption = StandardOpenOption.CREATE;
    }

    public static void openTruncate() {
        StandardOpenOption openOption = StandardOpenOption.TRUNCATE_EXISTING;
    }

    public static void openAppend() {
        StandardOpenOption openOption = StandardOpenOption.APPEND;
    }

    public static boolean requestPinWidget(AppWidgetManager manager, ComponentName provider) {
        // Returns false when the launcher does not support pinning; the null extras and callback
        // mean no success notice comes back.
        return manager.requestPinAppWidget(provider, null, null);
    }

    public static void noFollowLinks() {
        LinkOption linkOption = LinkOption.NOFOLLOW_LINKS;
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        // Mutates the caller's Configuration in place; nothing is applied until that configuration
        // is used.
        configuration.colorMode = colorMode;
    }

    public static Path createTempExternalFile(FileAttribute[] attributes) throws IOException {
        // Creates the file in the default temp directory; it throws IOException on failure and
        // UnsupportedOperationException for an attribute the file system cannot set.
        return Files.createTempFile("tika-external2-", "", attributes);
    }

}
