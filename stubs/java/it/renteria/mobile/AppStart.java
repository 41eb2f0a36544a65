/*
 * L'avvio dell'app qui: Robolectric fa da sistema Android e lancia MainActivity come il launcher,
 * con lo stand-in dei server RenteRia (stubs.StandIn); poi stampa cosa ha fatto l'app.
 * Non è un test (surefire non lo prende da solo):
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package it.renteria.mobile;

import android.app.NotificationManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        StandIn.start(new File("stubs/content"));
        MainActivity act = Host.start();
        System.out.println("RenteRia " + BuildConfig.VERSION_NAME + " avviata");
        System.out.println("  User-Agent: " + Host.web(act).getSettings().getUserAgentString());
        System.out.println("  canali notifiche: "
                + act.getSystemService(NotificationManager.class).getNotificationChannels().size());
        System.out.println("  la WebView carica: " + Host.loaded(act));
        AssetStore store = AssetStore.get(act);
        Host.until(() -> store.deltaCount() > 0);
        System.out.println("  contenuti aggiornati in silenzio: " + store.deltaCount()
                + " file (indice " + store.getRemoteVersion() + ")");
        android.webkit.WebResourceResponse r = Host.intercept(act,
                Host.request("GET", RpConfig.SITE + "/nitro-assets/images/logo.svg"));
        System.out.println("  asset on-demand servito all'app: " + r.getMimeType()
                + ", nella cache " + store.ondemandBytes() + " byte");
        // l'utente entra nel sito e apre il gioco: l'app registra il dispositivo
        Host.register(act, "demo");
        System.out.println("  profilo: " + AppSession.username(act));
        System.out.println("  richieste ai server RenteRia (stand-in):");
        for (String call : StandIn.log) System.out.println("    " + call);
        StandIn.stop();
    }
}
