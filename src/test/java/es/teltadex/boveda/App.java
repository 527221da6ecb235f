package es.teltadex.boveda;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a phone would and calls the plugin as the page does, through the bridge. */
class App {
    final MainActivity activity;
    private int callbackId;
    private String before;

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
        post(method, options);
        return reply();
    }

    void post(String method, String options) {
        before = webView().getLastEvaluatedJavascript();
        String id = String.valueOf(++callbackId);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Estados\",\"methodName\":\"" + method
                + "\",\"options\":" + options + ",\"type\":\"message\"}");
    }

    /** The bridge's answer to the page: {"success":true,"data":{...}} or {"success":false,"error":{...}}. */
    JSObject reply() throws Exception {
        idleUntil(() -> webView().getLastEvaluatedJavascript() != null
            && !webView().getLastEvaluatedJavascript().equals(before));
        String js = webView().getLastEvaluatedJavascript();
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs the main looper while the plugin works on its own thread, until done() holds. */
    void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("the bridge gave no answer");
    }
}
