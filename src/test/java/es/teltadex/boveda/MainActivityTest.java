package es.teltadex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithEstadosOnTheLocalPage() throws Exception {
        App app = new App();
        assertTrue(app.activity.getBridge().getPlugin("Estados").getInstance() instanceof EstadosPlugin);
        assertEquals(app.activity.getBridge().getAppUrl(), app.webView().getLastLoadedUrl());
        assertFalse(app.call("hasAccess", "{}").getJSObject("data").getBoolean("granted"));

        WebResourceResponse page = app.activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(app.activity.getBridge().getAppUrl() + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("window.Capacitor.Plugins.Estados"));
    }
}
