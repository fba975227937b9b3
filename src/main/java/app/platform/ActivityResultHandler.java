/*
 * Reports the outcome of one activity launched for a result to a waiting callback. A caller stores
 * pendingCallback before launching; onActivityResult then reports whether the result was
 * RESULT_OK.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.callback.ResultCallback;

import io.flutter.plugin.common.PluginRegistry;

public final class ActivityResultHandler implements PluginRegistry.ActivityResultListener {
    public final Context context;
    public ResultCallback pendingCallback;
    public Activity activity;

    public ActivityResultHandler(Context context) {
        this.context = context;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning false lets other registered listeners handle results for other request codes.
        if (requestCode != 40071) {
            return false;
        }
        ResultCallback callback = this.pendingCallback;
        if (callback != null) {
            callback.onResult(resultCode == Activity.RESULT_OK);
        }
        // Cleared even when no callback was set, so a callback fires at most once per launch.
        this.pendingCallback = null;
        return true;
    }
}
