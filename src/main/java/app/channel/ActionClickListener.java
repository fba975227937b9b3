/*
 * Adapts an Action callback into a click listener that invokes it on every click, whatever view
 * was clicked.
 */
package app.channel;

import android.view.View;

import callback.Action;

/**
 * 快捷记事界面的点击监听器，点击时执行回调。
 */
public final class ActionClickListener implements View.OnClickListener {
    public final Action action;

    public ActionClickListener(Action action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.invoke();
    }
}
