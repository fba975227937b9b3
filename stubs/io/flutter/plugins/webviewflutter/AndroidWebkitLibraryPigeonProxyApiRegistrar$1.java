// Stand-in for a callback of the Flutter webview plugin's registrar (not served): a keeps the value
// it is handed in the callback.
package io.flutter.plugins.webviewflutter;

import kotlin.Unit;
import o0.f;

public class AndroidWebkitLibraryPigeonProxyApiRegistrar$1 {
    public static Object a(long value, f callback) {
        callback.handed.add(value);
        return Unit.INSTANCE;
    }
}
