/*
 * Tests the device session against the StandIn server. The server is started in a temporary folder
 * before each test and stopped after it, and cookies are cleared so no web login carries over.
 * Host.register sets a login cookie and finishes a play page, which makes the app call POST
 * /app/v2/device. Server calls are counted from StandIn.log entries of the form "METHOD path
 * status". Firebase apps are deleted after each test so a configuration made in one test does not
 * affect the next.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIn;

/** La sessione del dispositivo con l'API RenteRia (lo stand-in di stubs/). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        StandIn.start(dir.getRoot());
        CookieManager.getInstance().removeAllCookies(null);
        act = Host.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
        // initializeApp in one test would otherwise leave push configured for the tests that
        // follow.
        for (FirebaseApp app : FirebaseApp.getApps(act)) app.delete();
    }

    @Test
    public void playPageRegistersTheDeviceOnceAMinute() throws Exception {
        // The call log is a running count, so each test compares against the value it read before
        // acting.
        long before = Host.calls("POST /app/v2/device 200");
        Host.register(act, "mario");
        StandIn.Device d = StandIn.devices.get(AppSession.deviceId(act));
        // The secret the server issued to this device is what the app sends back as
        // X-RenteRia-Secret.
        assertEquals(d.secret, AppSession.resumeHeaders(act).get("X-RenteRia-Secret"));
        assertEquals("mario", AppSession.username(act));
        assertTrue(Long.parseLong(act.getSharedPreferences("renteria_session", 0).getString("user_id", "0")) > 0);
        Host.finish(act, "/game/play");
        Thread.sleep(300);
        // A second play page within a minute does not register again. After 300 ms there is still
        // exactly one new device call.
        assertEquals(before + 1, Host.calls("POST /app/v2/device 200"));
    }

    @Test
    public void withoutASessionNothingIsStored() {
        long before = Host.calls("POST /app/v2/device 401");
        Host.finish(act, "/game/play");
        // Without a login cookie the server answers 401, and the app must store no profile.
        Host.until(() -> Host.calls("POST /app/v2/device 401") > before);
        assertFalse(AppSession.hasProfile(act));
    }

    @Test
    public void entraWithAProfileUnregistersAndKeepsThePushToken() {
        AppSession.setFcm(act, "tok-1");
        Host.register(act, "anna");
        assertEquals("tok-1", StandIn.devices.get(AppSession.deviceId(act)).pushToken);
        Host.finish(act, "/entra");
        Host.until(() -> !AppSession.hasProfile(act));
        // /entra with a profile unregisters the device on the server, but the push token stays
        // pending locally for the next registration.
        assertNull(StandIn.devices.get(AppSession.deviceId(act)));
        assertEquals("tok-1", AppSession.pendingFcm(act));
    }

    @Test
    public void newTokenIsStoredAndSentWithAProfile() {
        RpPushService push = Robolectric.buildService(RpPushService.class).create().get();
        push.onNewToken("tok-senza");
        // With no profile, a new token is only stored as pending.
        Host.until(() -> "tok-senza".equals(AppSession.pendingFcm(act)));
        Host.register(act, "luca");
        push.onNewToken("tok-2");
        Host.until(() -> "tok-2".equals(StandIn.devices.get(AppSession.deviceId(act)).pushToken));
        // With a profile, the token is sent to the server and also kept locally.
        assertEquals("tok-2", AppSession.pendingFcm(act));
    }

    @Test
    public void logoutFromTheMenuBothChoices() {
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            act = Host.start();   // una registrazione al minuto: una nuova apertura dell'app
            Host.register(act, "gino");
            long before = Host.calls("POST /app/v2/logout 200");
            Host.menu(act, 4);
            // Positive ends on /entra with a normal login. Negative also turns on no-profile mode
            // and its overlay.
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            Host.until(() -> (RpConfig.SITE + "/entra").equals(Host.loaded(act)));
            assertEquals(before + 1, Host.calls("POST /app/v2/logout 200"));
            assertFalse(AppSession.hasProfile(act));
            // Logout also removes the site's login cookie.
            assertNull(CookieManager.getInstance().getCookie("https://service.example"));
            boolean none = button == AlertDialog.BUTTON_NEGATIVE;
            assertEquals(none, AppSession.noProfileMode(act));
            assertEquals(none, Host.shown(act, "Nessun profilo attivo") != null);
        }
    }

    @Test
    public void testNotificationAsksTheServerWhenPushIsConfigured() {
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Minimal Firebase options are enough to count push as configured, so the test
        // notification goes through the server first.
        FirebaseApp.initializeApp(act, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("k").setProjectId("p").build());
        Host.register(act, "sara");
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        Host.menu(act, 1);   // nessun token push: il server dice di no, notifica locale
        Host.until(() -> Host.shown(act, "Server push non pronto: mostro una notifica locale") != null);
        assertEquals("sistema", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        AppSession.updatePushToken(act, "tok-3");
        Host.menu(act, 1);
        Host.until(() -> Host.shown(act, "Notifica inviata: chiudi l'app per vederla arrivare ✓") != null);
        // Once a token is registered, the server sends the push, so no second local notification
        // is posted and the count stays at one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
