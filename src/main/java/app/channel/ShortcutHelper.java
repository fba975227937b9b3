/*
 * Static wrappers that each forward a single call to a ShortcutInfo.Builder or a ShortcutManager.
 * Callers create a builder, apply fields to it, build the shortcuts and publish the list with
 * applyDynamicShortcuts. Apart from the two factory methods, which return a new builder, each
 * method returns nothing. The class is abstract and has no instances.
 */
package app.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;

import com.dalvinor.flutter.MainActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * 动态快捷方式工具集，集中 ShortcutInfo/ShortcutManager 的调用。
 */
public abstract class ShortcutHelper {

    public static ShortcutInfo.Builder createBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * Same as createBuilder, but the context must be the MainActivity.
     */
    public static ShortcutInfo.Builder createBuilderForActivity(MainActivity activity,
                                                                String id) {
        return new ShortcutInfo.Builder(activity, id);
    }

    public static void applyActivity(ShortcutInfo.Builder builder,
                                     ComponentName componentName) {
        // Attaches the shortcut to that activity component, which is the one launched from it.
        builder.setActivity(componentName);
    }

    public static void applyRank(ShortcutInfo.Builder builder, int rank) {
        // Lower ranks are shown first among the shortcuts of the same activity.
        builder.setRank(rank);
    }

    public static void applyIcon(ShortcutInfo.Builder builder, Icon icon) {
        builder.setIcon(icon);
    }

    public static void applyExtras(ShortcutInfo.Builder builder,
                                   PersistableBundle extras) {
        builder.setExtras(extras);
    }

    public static void applyLongLabel(ShortcutInfo.Builder builder,
                                      CharSequence label) {
        builder.setLongLabel(label);
    }

    public static void applyDisabledMessage(ShortcutInfo.Builder builder,
                                            CharSequence message) {
        builder.setDisabledMessage(message);
    }

    public static void applyCategories(ShortcutInfo.Builder builder,
                                       Set<String> categories) {
        builder.setCategories(categories);
    }

    public static void applyDynamicShortcuts(ShortcutManager manager,
                                             ArrayList<ShortcutInfo> shortcutInfos) {
        // Replaces all of the app's current dynamic shortcuts with this list.
        manager.setDynamicShortcuts(shortcutInfos);
    }

    /**
     * Does nothing and has no effect.
     */
    public static void noop() {
    }
}
