/*
 * Takes MainActivity through pause and resume, memory trims and a dead renderer. Update checks are
 * counted by log lines tagged RPUpdate, which is why the log is cleared first. A count of one
 * after startup is the startup check. The half-hour rule is exercised by moving the private
 * lastUpdateCheck field back in time instead of waiting.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static int checks() { return ShadowLog.getLogsForTag("RPUpdate").size(); }

    @Test
    public void pauseAndResumeTheWebViewAndCheckUpdatesOnlyAfterHalfAnHour() throws Exception {
        ShadowLog.clear();
        ActivityController<MainActivity> c = Host.launch(null).setup();
        WebView web = Host.web(c.get());
        // Waits for the startup check, which runs off the UI thread and may not have logged yet
        // when setup returns.
        Host.until(() -> checks() == 1);   // il controllo dell'avvio (senza server: fallisce)
        c.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        Thread.sleep(300);
        // A resume soon after the last check logs nothing new, because less than half an hour has
        // passed.
        assertEquals(1, checks());
        Field last = MainActivity.class.getDeclaredField("lastUpdateCheck");
        last.setAccessible(true);
        // Moving lastUpdateCheck back 31 minutes makes the next resume find the interval elapsed,
        // so a second check is logged.
        last.setLong(c.get(), System.currentTimeMillis() - 31 * 60 * 1000L);   // mezz'ora dopo
        c.pause().resume();
        Host.until(() -> checks() == 2);
    }

    @Test
    public void lowMemoryHintFromRunningLowUp() {
        MainActivity act = Host.start();
        act.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        // MODERATE is below the threshold, so no lowMem call is made. String.valueOf covers the
        // case where nothing was evaluated yet and the value is null.
        assertFalse(String.valueOf(shadowOf(Host.web(act)).getLastEvaluatedJavascript()).contains("lowMem"));
        act.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(shadowOf(Host.web(act)).getLastEvaluatedJavascript().contains("RPLifeAndroidOptimize.lowMem(true)"));
    }

    @Test
    public void deadRendererRecreatesTheActivity() {
        ActivityController<MainActivity> c = Host.launch(null).setup();
        MainActivity act = c.get();
        // Returning true tells the WebView the app handled the crash. The activity is then
        // destroyed and recreated, so the controller ends up holding a different instance.
        assertTrue(Host.client(act).onRenderProcessGone(Host.web(act), null));
        Host.until(act::isDestroyed);
        assertEquals("RenteRia si sta riaprendo…", ShadowToast.getTextOfLatestToast());
        assertNotSame(act, c.get());
    }
}
