/*
 * On each global layout pass, measures how much of the root view's height lies below the visible
 * window frame and makes that the layout's bottom padding, so content sits above the covered area,
 * such as the soft keyboard.
 */
package app.channel;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 软键盘高度变化时更新 FrameLayout 的底部 padding，把内容顶起。
 */
public final class KeyboardPaddingListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FrameLayout layout;

    public KeyboardPaddingListener(FrameLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        layout.getWindowVisibleDisplayFrame(rect);
        // Example: root height 2400 and visible bottom 1600 give 800 pixels of padding.
        int keyboardHeight = layout.getRootView().getHeight() - rect.bottom;
        if (keyboardHeight < 0) {
            keyboardHeight = 0;
        }
        layout.setPadding(0, 0, 0, keyboardHeight);
    }
}
