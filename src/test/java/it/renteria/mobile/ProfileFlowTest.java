/*
 * The renteria_session preferences (device_id, secret, no_profile) decide what MainActivity opens
 * at startup. With a stored secret it loads the resume URL, with the device id and secret as extra
 * headers. In no-profile mode it shows an overlay with Accedi and Chiudi app. Whether /entra
 * unregisters the profile depends on whether the resume page has started.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {
    private static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("renteria_session", 0);
    }

    @Test
    public void storedProfileLoadsTheResumeUrlWithItsHeadersEvenInNoProfileMode() {
        // no_profile is true, but a secret is also present. The profile wins and the overlay stays
        // hidden.
        session().edit().putString("device_id", "dev-1").putString("secret", "s3").putBoolean("no_profile", true).commit();
        MainActivity act = Host.start();
        assertEquals(AppSession.resumeUrl(), Host.loaded(act));
        Map<String, String> h = shadowOf(Host.web(act)).getLastAdditionalHttpHeaders();
        assertEquals("dev-1", h.get("X-RenteRia-Device"));
        assertEquals("s3", h.get("X-RenteRia-Secret"));
        assertNull(Host.shown(act, "Nessun profilo attivo"));
    }

    @Test
    public void entraBeforeTheResumeStartsKeepsTheProfileAfterItUnregisters() {
        session().edit().putString("secret", "s3").commit();
        MainActivity act = Host.start();
        Host.finish(act, "/entra");   // la pagina che il resume ha sostituito
        // This /entra finished before the resume URL started loading, so it counts as the page the
        // resume replaced and the profile is kept.
        assertTrue(AppSession.hasProfile(act));
        Host.client(act).onPageStarted(Host.web(act), AppSession.resumeUrl(), null);
        Host.finish(act, "/entra");
        // Once onPageStarted has seen the resume URL, a later /entra unregisters. That work runs
        // off the UI thread, hence the wait.
        Host.until(() -> !AppSession.hasProfile(act));
    }

    @Test
    public void noProfileModeShowsTheOverlayAndAccediLoadsEntra() {
        AppSession.setNoProfileMode(RuntimeEnvironment.getApplication(), true);
        MainActivity act = Host.start();
        assertNotNull(Host.shown(act, "Nessun profilo attivo"));
        Host.click(act, "Accedi");
        assertNull(Host.shown(act, "Nessun profilo attivo"));
        assertEquals(RpConfig.SITE + "/entra", Host.loaded(act));
        // Accedi clears the no-profile flag, so the next start does not show the overlay.
        assertFalse(AppSession.noProfileMode(act));
    }

    @Test
    public void chiudiAppAndBackOnTheOverlayFinish() {
        AppSession.setNoProfileMode(RuntimeEnvironment.getApplication(), true);
        MainActivity act = Host.start();
        Host.click(act, "Chiudi app");
        assertTrue(act.isFinishing());
        MainActivity again = Host.start();
        Host.shown(again, "Nessun profilo attivo");
        // Back on the overlay finishes the activity the same way Chiudi app does.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
