package es.teltadex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    }
}
