/*
 * Checks the rules in shouldInterceptRequest through Host.intercept. A null result lets the
 * WebView fetch from the network. A response means the app answers the request itself. Ad hosts
 * get an empty success. Site files come from the bundled assets only for a plain GET on the site's
 * own host with a clean path. A saved remote index can veto a bundled copy.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Le regole del servizio locale in shouldInterceptRequest. */
@RunWith(RobolectricTestRunner.class)
public class ServingTest {
    @Test
    public void adHostsGetAnEmpty200AndOtherRequestsPassThrough() throws Exception {
        MainActivity act = Host.start();
        // Both ad hosts are answered with an empty 200 whatever the method, here a POST.
        for (String ad : new String[] {"https://pagead2.googlesyndication.com/pagead/show_ads.js", "https://adservice.google.it/x"}) {
            WebResourceResponse r = Host.intercept(act, Host.request("POST", ad));
            assertEquals(200, r.getStatusCode());
            assertEquals("", Host.body(r));
        }
        String css = RpConfig.SITE + "/play/css/app.css";
        // Cases that pass through: a POST, a GET with a Range header, another host, a host that
        // only ends with the site's name, and a path with "..".
        assertNull(Host.intercept(act, Host.request("POST", css)));
        assertNull(Host.intercept(act, Host.request("GET", css, "Range", "bytes=0-")));
        assertNull(Host.intercept(act, Host.request("GET", "https://altro.example/play/css/app.css")));
        assertNull(Host.intercept(act, Host.request("GET", "https://xappsite.example/play/css/app.css")));
        assertNull(Host.intercept(act, Host.request("GET", RpConfig.SITE + "/play/x/../css/app.css")));
        // A plain GET on the site's www host for a bundled file is served locally.
        assertNotNull(Host.intercept(act, Host.request("GET", "https://www.appsite.example/play/css/app.css")));
    }

    @Test
    public void bundledFileIsNotServedWhenTheRemoteIndexHasAnotherSha() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rp-remote-index.tsv");
        // The saved index starts with a version line, then one tab-separated row of sha, size and
        // path. Its sha for app.css differs from the bundled copy's.
        Files.write(saved.toPath(), ("#version r2\n" + "0".repeat(40) + "\t22\tplay/css/app.css\n")
                .getBytes(StandardCharsets.UTF_8));
        MainActivity act = Host.start();
        assertNull(Host.intercept(act, Host.request("GET", RpConfig.SITE + "/play/css/app.css")));
        // The saved index is read at startup, so its version is known even though no server was
        // contacted.
        assertEquals("r2", AssetStore.get(act).getRemoteVersion());
    }
}
