/*
 * Tests the offline overlay using faked connectivity. online changes the active network's
 * capabilities without telling anyone. network calls every registered NetworkCallback the way the
 * system would. idle moves the main looper clock forward so delayed checks and retries fire. Each
 * test checks which message the overlay shows. It also checks whether the page is reloaded once
 * the network comes back, which happens only after a page error.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** L'overlay offline: rete assente o persa, errori del frame principale, Riprova, tentativi automatici. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

    /** Internet c'è o no sulla rete attiva (senza avvisare i callback). */
    private void online(boolean on) {
        // A fresh capabilities object has no INTERNET capability. With on false, the active
        // network therefore reports no internet.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** La rete torna (o si perde) come la annuncia il sistema ai callback registrati. */
    private void network(boolean available) {
        // Every registered callback gets the same first network, whether it is told the network is
        // available or lost.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            Network n = cm.getAllNetworks()[0];
            if (available) cb.onAvailable(n); else cb.onLost(n);
        }
    }

    private void networkBack(MainActivity act) {
        online(true);
        network(true);
        // The app gets 900 ms to react to onAvailable before the overlay is expected to be gone.
        idle(900);
        assertNull(Host.shown(act, "Connessione persa"));
    }

    private static void mainFrameError(MainActivity act) {
        Host.client(act).onReceivedError(Host.web(act), Host.request("GET", RpConfig.SITE + "/game/play"),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
    }

    @Test
    public void noNetworkAtStartShowsTheOverlayUntilTheNetworkIsBack() {
        online(false);
        MainActivity act = Host.start();
        assertNotNull(Host.shown(act, "Nessuna connessione a Internet. Riconnettiti e tocca Riprova."));
        // Riprova while still offline changes the message instead of hiding the overlay.
        Host.click(act, "Riprova");
        assertNotNull(Host.shown(act, "Ancora nessuna connessione. Controlla Wi-Fi o dati mobili e riprova."));
        Host.web(act).loadUrl(RpConfig.SITE + "/forum");
        networkBack(act);
        // The overlay closes, but no page error was recorded, so the forum page is left as the
        // last load.
        assertEquals(RpConfig.SITE + "/forum", Host.loaded(act));   // nessun errore di pagina: non ricarica
    }

    @Test
    public void lostNetworkErrorsAnd5xxShowItAndTheNetworkBackReloads() {
        MainActivity act = Host.start();
        online(false);
        network(false);
        // A lost network shows its overlay only after a delay, and 2.5 s is enough for it to
        // appear.
        idle(2500);
        assertNotNull(Host.shown(act, "Connessione persa, mi ricollego appena torni online..."));
        mainFrameError(act);
        // A main-frame error while offline replaces the lost-connection text with the
        // no-connection text.
        assertNotNull(Host.shown(act, "Nessuna connessione a Internet. Riconnettiti e tocca Riprova."));
        online(true);
        Host.client(act).onReceivedHttpError(Host.web(act), Host.request("GET", RpConfig.SITE + "/"),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, new ByteArrayInputStream(new byte[0])));
        // A 503 on the main frame shows the restart message, even though online is already true.
        assertNotNull(Host.shown(act, "Il server si sta riavviando. Mi ricollego da solo tra pochi secondi..."));
        Host.web(act).loadUrl(RpConfig.SITE + "/game/play");
        networkBack(act);
        // After a recorded page error, the network's return loads the site root and not the last
        // play URL.
        assertEquals(RpConfig.SITE, Host.loaded(act));
    }

    @Test
    public void retriesBackOff() {
        MainActivity act = Host.start();
        Host.web(act).loadUrl(RpConfig.SITE + "/game/play");
        online(false);
        mainFrameError(act);
        // Retries back off. The first comes after 3 s and the second 6 s later, at 9 s. Both run
        // offline, so the next waits 12 s, until 21 s.
        idle(3000 + 6000 + 100);   // due tentativi senza rete (a 3 e 9 s); il prossimo a 21 s
        online(true);
        idle(11800);
        // At 9.1 + 11.8 = 20.9 s the third retry has not run, so the overlay is still up.
        assertNotNull(Host.shown(act, "Connessione persa"));
        idle(200);
        assertNull(Host.shown(act, "Connessione persa"));
        // At 21.1 s the third retry runs online, closes the overlay and loads the site root.
        assertEquals(RpConfig.SITE, Host.loaded(act));
    }
}
