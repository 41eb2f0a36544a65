/*
 * Starts MainActivity under Robolectric and checks startup in one pass: the WebView user agent
 * ends with the app tag, the site URL is loaded, six notification channels exist, and
 * MainActivity's own client answers a site request from bundled files. It also checks that the
 * WebView cache is cleared only on the first start for a versionCode.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsUpTheWebViewAndServesBundledFiles() throws Exception {
        MainActivity act = Host.start();
        WebView web = Host.web(act);
        assertTrue(web.getSettings().getUserAgentString().endsWith(" " + RpConfig.UA_TAG));
        assertEquals(RpConfig.SITE, Host.loaded(act));
        assertEquals(6, act.getSystemService(NotificationManager.class).getNotificationChannels().size());

        BridgeWebViewClient client = (BridgeWebViewClient) Host.client(act);
        // The client must be a class nested in MainActivity, not the stock Bridge client.
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
        WebResourceResponse r = Host.intercept(act, Host.request("GET", RpConfig.SITE + "/play/r/abc123/css/app.css"));
        assertEquals("1", r.getResponseHeaders().get("X-RenteRia-Local"));
        assertEquals("body{background:#000}\n", Host.body(r));

        // la cache della WebView si svuota una volta per versionCode
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(15, act.getSharedPreferences("renteria_app", 0).getInt("cache_vc", -1));
        // A second start finds cache_vc already at 15 and must leave the new WebView's cache
        // alone.
        assertFalse(shadowOf(Host.web(Host.start())).wasClearCacheCalled());
    }
}
