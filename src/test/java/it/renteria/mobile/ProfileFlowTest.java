package it.renteria.mobile;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {
    @Test
    public void noProfileModeShowsTheOverlayAndAccediLoadsEntra() {
        AppSession.setNoProfileMode(RuntimeEnvironment.getApplication(), true);
        MainActivity act = Host.start();
        assertNotNull(Host.shown(act, "Nessun profilo attivo"));
        Host.click(act, "Accedi");
        assertNull(Host.shown(act, "Nessun profilo attivo"));
        assertEquals(RpConfig.SITE + "/entra", Host.loaded(act));
        assertFalse(AppSession.noProfileMode(act));
    }
}
