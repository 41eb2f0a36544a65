/*
 * Covers the back key and the app menu. On non-play pages, back walks the WebView history. On play
 * pages it opens a dialog titled RenteRia. Host.menu picks its items by index: 0 returns to the
 * game, 1 sends a test notification, 3 shows app info and 4 is "Esci". The last test checks the
 * one-time question about turning on notifications after a play page finishes loading. None of
 * these paths needs the server.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Il menu dell'app e le sue voci che non chiedono il server; la domanda sulle notifiche. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void backOpensTheMenuOnPlayPagesAndGoesBackElsewhere() {
        MainActivity act = Host.start();
        WebView web = Host.web(act);
        // canGoBack is forced true so that back on a non-play page goes to goBack instead of
        // leaving the activity.
        shadowOf(web).setCanGoBack(true);
        web.loadUrl(RpConfig.SITE + "/forum");
        act.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        web.loadUrl(RpConfig.SITE + "/game/play");
        act.onBackPressed();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("RenteRia", shadowOf(menu).getTitle());
        assertEquals("Torna al gioco", shadowOf(menu).getItems()[0]);
        assertEquals("Esci", shadowOf(menu).getItems()[4]);
        // Item 0 only closes the menu. The goBack count stays at the single call from the forum
        // page, and the play URL is still the last one loaded.
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(RpConfig.SITE + "/game/play", Host.loaded(act));
    }

    @Test
    public void infoShowsVersionsCountsAndProfile() {
        MainActivity act = Host.start();
        // The bundled count is read off the UI thread. Waiting for it keeps the info text from
        // showing a different file count.
        Host.until(() -> AssetStore.get(act).bundledCount() == 1);
        Host.menu(act, 3);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info app", shadowOf(info).getTitle());
        // With no server, the remote index is never read and nothing is downloaded. Push is not
        // configured and no profile exists, which gives these fixed lines.
        assertEquals("Versione app: 2.0.2 (15, preview)\n"
                + "Grafica nell'app: 1 file (b1)\n"
                + "Contenuti aggiornati in app: 0 file\n"
                + "Indice server: non ancora letto\n"
                + "Cache grafica extra: pochi MB\n"
                + "Dal telefono: 0  ·  Scaricati ora: 0\n"
                + "Notifiche push: in attesa di configurazione\n"
                + "Profilo: nessuno", shadowOf(info).getMessage().toString());
    }

    @Test
    public void testNotificationWithoutPushIsLocalAfterThePermission() {
        MainActivity act = Host.start();
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        // Without POST_NOTIFICATIONS, the first tap only asks for the permission and posts
        // nothing.
        Host.menu(act, 1);   // prima chiede il permesso
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the grant, with push not configured, the same item posts a local notification on
        // the "sistema" channel.
        Host.menu(act, 1);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals("sistema", all.get(0).getChannelId());
        assertEquals("RenteRia – notifica di prova", all.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationQuestionComesOnceAfterAPlayPage() {
        MainActivity act = Host.start();
        Host.finish(act, "/game/play");
        // idleFor moves the looper clock ahead four seconds, so the delayed question runs within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attivare le notifiche?", shadowOf(ask).getTitle());
        ask.dismiss();
        Host.finish(act, "/game/play");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The latest dialog is still the dismissed one, so a second play page does not ask again.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }
}
