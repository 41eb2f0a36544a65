/*
 * Drives the app's update paths against StandIn, whose content folder each test fills through put.
 * The tests cover silent small content deltas, SHA checks on delta files, the offer for big
 * content, the app banner, the mandatory dialog and install flow, retry after an unreachable
 * manifest, and the on-demand asset cache. Checks and downloads finish off the test thread, so
 * most assertions poll with Host.until.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

/** Aggiornamenti di contenuti e app e asset on-demand, dall'host degli aggiornamenti e dal sito (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh folder for each test; StandIn serves files/, site/, app.apk and apk.json from here.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // StandIn.start only swaps the content folder while the server keeps running, so the stop
        // in tearDown gives each test a fresh server on its own folder.
        StandIn.start(dir.getRoot());
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    /**
     * Creates the parent folders, so the next manifest or index request sees the new file.
     */
    private File put(String path, byte[] data) throws Exception {
        File f = new File(dir.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private File put(String path, String text) throws Exception {
        return put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static WebResourceResponse get(MainActivity act, String path) {
        return Host.intercept(act, Host.request("GET", RpConfig.SITE + path));
    }

    /**
     * Publishes an app release, and StandIn adds size, sha256 and url to apk.json when it builds
     * the manifest. A min above the installed versionCode makes the update mandatory.
     */
    private void apk(int versionCode, int min) throws Exception {
        put("app.apk", "apk 2.0.3");
        put("apk.json", "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0.3\",\"min_versionCode\":" + min + ",\"notes\":\"\"}");
    }

    @Test
    public void smallContentUpdateIsDownloadedSilentlyAndServedFromDelta() throws Exception {
        put("files/play/css/app.css", "body{background:#0b1c2a}\n");
        MainActivity act = Host.start();
        // The one file in files/ is picked up at startup without asking the user.
        Host.until(() -> AssetStore.get(act).deltaCount() == 1);
        assertEquals("body{background:#0b1c2a}\n", Host.body(get(act, "/play/css/app.css")));
        // A small update shows no offer with a Più tardi button.
        assertNull(Host.shown(act, "Più tardi"));
    }

    @Test
    public void aFileWhoseShaDoesNotMatchTheIndexIsNotKept() throws Exception {
        File f = put("files/play/js/new.js", "var a = 1;\n");
        // With the server down the startup check fails, so only the explicit refreshRemote below
        // reads the index.
        StandIn.stop();   // niente controllo all'avvio: l'indice si legge qui
        MainActivity act = Host.start();
        StandIn.start(dir.getRoot());
        AssetStore store = AssetStore.get(act);
        List<String> missing = store.refreshRemote("https://updates.example/downloads/index.tsv.gz", null);
        assertEquals(List.of("play/js/new.js"), missing);
        // The file is changed after the index was read, so its SHA-1 no longer matches the indexed
        // one. downloadDelta then keeps nothing and writes nothing under rpdelta.
        Files.write(f.toPath(), "var a = 2;\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, store.downloadDelta("https://updates.example/downloads/files/", missing, null));
        assertEquals(0, store.deltaCount());
        assertFalse(new File(act.getFilesDir(), "rpdelta/play/js/new.js").exists());
    }

    @Test
    public void bigContentUpdateAsksAndLaterKeepsChecksQuiet() throws Exception {
        // 8 MiB plus one byte is 8388609 bytes, which the offer shows as 9 MB. This size must
        // prompt the user instead of downloading silently.
        put("files/play/big.bin", new byte[8 * 1024 * 1024 + 1]);
        MainActivity act = Host.start();
        String offer = "Aggiornamento disponibile – Nuovi contenuti (9 MB)";
        Host.until(() -> Host.shown(act, offer) != null);
        assertNotNull(Host.shown(act, "Scarica"));
        Host.click(act, "Più tardi");
        assertNull(Host.shown(act, offer));
        int before = StandIn.log.size();
        Host.menu(act, 2);   // Cerca aggiornamenti: un nuovo controllo
        Host.until(() -> StandIn.log.size() > before);
        // Gives the manual check time to show an offer; none may return after Più tardi.
        Thread.sleep(300);
        assertNull(Host.shown(act, offer));
        assertEquals(0, AssetStore.get(act).deltaCount());
    }

    @Test
    public void newerAppShowsTheBannerAndAMandatoryOneTheDialog() throws Exception {
        apk(16, 0);
        MainActivity act = Host.start();
        // The nine-byte APK is labelled meno di 1 MB.
        Host.until(() -> Host.shown(act, "Aggiornamento disponibile – RenteRia 2.0.3 (meno di 1 MB)") != null);
        apk(16, 16);
        // Restarting makes the app read min_versionCode 16 at startup, which shows the mandatory
        // dialog instead of the banner.
        act.finish();
        Host.start();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Aggiornamento obbligatorio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void appUpdateNeedsThePermissionThenDownloadsChecksAndInstalls() throws Exception {
        apk(16, 0);
        MainActivity act = Host.start();
        Host.until(() -> Host.shown(act, "Aggiorna") != null);
        Host.click(act, "Aggiorna");
        // Without permission to request installs, the first tap only asks for that permission.
        assertEquals("Permesso richiesto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);

        // The manifest the app already holds keeps the old SHA-256, so verification must fail and
        // leave no renteria-16.apk in the cache.
        put("app.apk", "apk 2.0.3 rovinato");   // lo SHA-256 del manifest non torna più
        Host.click(act, "Aggiorna");
        Host.until(() -> Host.shown(act, "Download non riuscito. Riprova più tardi.") != null);
        assertFalse(new File(act.getCacheDir(), "updates/renteria-16.apk").exists());

        act.finish();
        apk(16, 0);
        MainActivity again = Host.start();
        Host.until(() -> Host.shown(again, "Aggiorna") != null);
        // An array, so the callback can store the committed session id.
        int[] committed = {-1};
        again.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) { committed[0] = id; }
        }, new android.os.Handler(Looper.getMainLooper()));
        Host.click(again, "Aggiorna");
        Host.until(() -> committed[0] >= 0);
        assertNotNull(Host.shown(again, "Installo l'aggiornamento…"));
        // l'installer di sistema risponde sul PendingIntent della sessione committata
        PendingIntent result = PendingIntent.getBroadcast(again, committed[0],
                new Intent(again, InstallReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The PendingIntent is looked up with FLAG_NO_CREATE, so it must be the one the app
        // registered with the committed session id as request code and InstallReceiver as target.
        // Each send plays one installer status.
        result.send(again, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        Host.until(() -> "RenteRia aggiornata".equals(ShadowToast.getTextOfLatestToast()));
        // A failure arriving after a success must still show its own toast.
        result.send(again, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        Host.until(() -> "Aggiornamento non installato. Riprova dal menu.".equals(ShadowToast.getTextOfLatestToast()));
        // Pending user action must start the confirm intent with FLAG_ACTIVITY_NEW_TASK, because
        // it is started outside an activity.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        result.send(again, 0, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void searchWithNoNewerVersionSaysSo() throws Exception {
        apk(15, 0);
        MainActivity act = Host.start();
        Host.menu(act, 2);
        Host.until(() -> Host.shown(act, "Hai già l'ultima versione di RenteRia ✓") != null);
    }

    @Test
    public void unreachableManifestIsRetried() throws Exception {
        // With the server stopped, the startup manifest request fails, and the RPUpdate log entry
        // marks that failure.
        StandIn.stop();
        ShadowLog.clear();
        Host.start();
        Host.until(() -> !ShadowLog.getLogsForTag("RPUpdate").isEmpty());
        StandIn.start(dir.getRoot());
        // Advancing the main looper by 20 seconds must fire the retry, which then reaches
        // /downloads/.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.until(() -> StandIn.log.get(StandIn.log.size() - 1).startsWith("GET /downloads/"));
    }

    @Test
    public void onDemandAssetIsDownloadedOnceThenServedFromTheCache() throws Exception {
        put("site/nitro-assets/images/sole.png", "PNG sole");
        MainActivity act = Host.start();
        // Two identical requests for an asset that exists only under site/.
        for (int i = 0; i < 2; i++) assertEquals("PNG sole", Host.body(get(act, "/nitro-assets/images/sole.png")));
        // The server sees one fetch, and the second request counts as a cache hit.
        assertEquals(1, Host.calls("GET /nitro-assets/images/sole.png 200"));
        assertEquals(1, AssetStore.get(act).hitsOndemandCache);
    }
}
