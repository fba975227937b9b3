// Stand-in for the Flutter webview plugin's WebViewClientProxyApi (not served): the callbacks e and
// s keep their name and what they are handed.
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebViewClientProxyApi {
    public static class WebViewClientImpl {
        public final List<Object> handed = new ArrayList<>();

        public static void e(WebViewClientImpl client, WebView view, WebResourceRequest request) {
            Collections.addAll(client.handed, "e", view, request);
        }

        public static void s(WebViewClientImpl client, WebView view, ClientCertRequest request) {
            Collections.addAll(client.handed, "s", view, request);
        }
    }
}
