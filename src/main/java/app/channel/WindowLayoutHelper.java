/*
 * Static helpers that set a window's display-cutout mode on a LayoutParams object, and that create
 * a PrecomputedText.Params builder from a TextPaint. The cutout setters only change the params,
 * which take effect once applied to a window.
 */
package app.channel;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

/**
 * 窗口刘海模式设置与 PrecomputedText 参数构造助手。
 */
public abstract class WindowLayoutHelper {

    /** Android P+：窗口在短边方向也允许使用刘海区。 */
    public static void setCutoutShortEdges(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** Android R+：窗口在所有边都允许使用刘海区。 */
    public static void setCutoutAlways(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    /** Android P+：创建 PrecomputedText 的 Params 构造器。 */
    public static PrecomputedText.Params.Builder createPrecomputedParamsBuilder(TextPaint paint) {
        // The builder starts from the paint's text attributes; break strategy and hyphenation can
        // still be set before build.
        return new PrecomputedText.Params.Builder(paint);
    }
}
