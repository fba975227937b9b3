/*
 * Wraps single Android framework calls for window insets, font fallback chains, shortcut metadata
 * and system-bar contrast. Each takes the object to change as its first argument and forwards one
 * value to it.
 */
package app.platform;

import android.app.Person;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.view.Window;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
    public static void emptyHook() {
    }

    public static void emptyStub() {
    }

    public static void applyStableInsets(WindowInsets.Builder builder, Insets insets) {
        // Builder values only take effect when the builder's build is called.
        builder.setStableInsets(insets);
    }

    public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static FontFamily.Builder createFontFamilyBuilder(Font font) {
        return new FontFamily.Builder(font);
    }

    public static Typeface.CustomFallbackBuilder createCustomFallbackBuilder(FontFamily fontFamily) {
        // The family given here is the first in the fallback chain; families added later are tried
        // after it, in the order they are added.
        return new Typeface.CustomFallbackBuilder(fontFamily);
    }

    public static void setShortcutLocusId(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void setShortcutLongLived(ShortcutInfo.Builder builder, boolean value) {
        builder.setLongLived(value);
    }

    public static void setShortcutPersons(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    public static void addCustomFallbackFont(Typeface.CustomFallbackBuilder builder, FontFamily fontFamily) {
        builder.addCustomFallback(fontFamily);
    }

    public static void setSystemFallbackName(Typeface.CustomFallbackBuilder builder, String name) {
        // The system font named here is used only after every custom family fails to cover a
        // character.
        builder.setSystemFallback(name);
    }

    public static void disableStatusBarContrast(Window window) {
        // Without enforced contrast, the system draws no scrim behind a transparent status bar.
        window.setStatusBarContrastEnforced(false);
    }

    public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

}
