/*
 * L'avvio dell'app qui: Robolectric fa da sistema Android e lancia MainActivity come il launcher,
 * poi stampa cosa ha fatto l'app. Non è un test (surefire non lo prende da solo):
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import it.renteria.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = act.getBridge().getWebView();
        System.out.println("RenteRia avviata");
        System.out.println("  User-Agent: " + web.getSettings().getUserAgentString());
        System.out.println("  canali notifiche: "
                + act.getSystemService(NotificationManager.class).getNotificationChannels().size());
        System.out.println("  la WebView carica: " + shadowOf(web).getLastLoadedUrl());
    }
}
