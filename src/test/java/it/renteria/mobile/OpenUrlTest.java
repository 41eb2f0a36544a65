/*
 * Covers the rp_open_url extra that a notification tap carries. At startup, a relative path is
 * joined to RpConfig.SITE. It wins even when a stored profile would otherwise load the resume URL.
 * For an activity that is already running, onNewIntent loads the value only when it is an absolute
 * URL on the site's own host.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Il tap su una notifica: rp_open_url (relativo al sito o assoluto sul sito) viene caricato. */
@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest {
    private static Intent open(String url) {
        return new Intent().putExtra("rp_open_url", url);
    }

    @Test
    public void relativeUrlAtStartOpensOnTheSite() {
        MainActivity act = Host.start(open("/game/play?room=3"));
        assertEquals(RpConfig.SITE + "/game/play?room=3", Host.loaded(act));
    }

    @Test
    public void relativeUrlAtStartOpensAfterTheResumeOfAStoredProfile() {
        RuntimeEnvironment.getApplication().getSharedPreferences("renteria_session", 0)
                .edit().putString("secret", "s3").commit();
        MainActivity act = Host.start(open("/game/xyz"));
        assertEquals(RpConfig.SITE + "/game/xyz", Host.loaded(act));
    }

    @Test
    public void newIntentOpensSiteUrlsOnly() {
        ActivityController<MainActivity> c = Host.launch(null).setup();
        c.newIntent(open("https://www.appsite.example/forum"));
        assertEquals("https://www.appsite.example/forum", Host.loaded(c.get()));
        c.newIntent(open("https://altro.example/forum"));
        // A different domain, and a host that only ends with the site's name, are both ignored, so
        // the last load is unchanged.
        c.newIntent(open("https://xappsite.example/forum"));
        assertEquals("https://www.appsite.example/forum", Host.loaded(c.get()));
    }
}
