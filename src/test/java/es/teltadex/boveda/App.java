package es.teltadex.boveda;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a phone would and calls the plugin as the page does, through the bridge. */
class App {
    final MainActivity activity;
    private int callbackId;

    App() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    ShadowWebView webView() { return shadowOf(activity.getBridge().getWebView()); }

    /** Posts the page's message for a method and waits for the bridge's reply to the page. */
    JSObject call(String method, String options) throws Exception {
        String before = webView().getLastEvaluatedJavascript();
        String id = String.valueOf(++callbackId);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Estados\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView().getLastEvaluatedJavascript();
            if (js != null && !js.equals(before)) {
                return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }
}
