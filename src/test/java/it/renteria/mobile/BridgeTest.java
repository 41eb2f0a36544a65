/*
 * Drives the page-to-native channel the way the page does. send looks up the JavaScript interface
 * registered as RenteRiaNativeAndroid on the activity's WebView, calls its postMessage with a
 * command string by reflection, then drains the main looper. Each test starts a fresh activity
 * through Host.start and checks the effect on the vibrator, the window flags, the menu dialog or
 * the session.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** I comandi che la pagina manda sul canale nativo RenteRiaNativeAndroid. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static void send(MainActivity act, String command) throws Exception {
        Object channel = shadowOf(Host.web(act)).getJavascriptInterface("RenteRiaNativeAndroid");
        Method post = channel.getClass().getMethod("postMessage", String.class);
        // getMethod returns the public method, and setAccessible lets invoke succeed even when the
        // class behind the interface is not public.
        post.setAccessible(true);
        post.invoke(channel, command);
        // Anything the command posts to the UI thread would still be pending without this idle,
        // and the assertions would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vibrateIsClampedAndAtMostOnceIn250ms() throws Exception {
        MainActivity act = Host.start();
        Vibrator v = act.getSystemService(Vibrator.class);
        send(act, "vibrate:5");
        // 5 ms is raised to the 10 ms lower bound.
        assertEquals(10, shadowOf(v).getMilliseconds());
        send(act, "vibrate:5000");
        // This second command comes right after the first, inside the 250 ms window, so it is
        // dropped and the vibrator still reports the earlier 10 ms.
        assertEquals(10, shadowOf(v).getMilliseconds());
        Thread.sleep(260);
        send(act, "vibrate:5000");
        // Once the window has passed, the command goes through and 5000 is cut to the 2000 ms
        // ceiling.
        assertEquals(2000, shadowOf(v).getMilliseconds());
    }

    @Test
    public void keepAwakeAndMenu() throws Exception {
        MainActivity act = Host.start();
        send(act, "keepAwake:0");
        // Only the FLAG_KEEP_SCREEN_ON bit is checked, so other window flags don't affect the
        // result.
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        send(act, "keepAwake:1");
        assertNotEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        send(act, "menu");
        assertEquals("RenteRia", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void logoutNoneLeavesWithoutProfileAndSwitchDoesNot() throws Exception {
        // Each mode gets its own activity. Both logouts end on /entra, and only "none" turns on
        // no-profile mode and its overlay.
        for (String mode : new String[] {"switch", "none"}) {
            MainActivity act = Host.start();
            send(act, "logout:" + mode);
            Host.until(() -> (RpConfig.SITE + "/entra").equals(Host.loaded(act)));
            assertEquals(mode.equals("none"), AppSession.noProfileMode(act));
            assertEquals(mode.equals("none"), Host.shown(act, "Nessun profilo attivo") != null);
        }
    }
}
