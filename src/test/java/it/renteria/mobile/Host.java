package it.renteria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** La parte dell'host nei test: avvio, richieste e pagine della WebView, attesa dei thread dell'app. */
final class Host {
    private Host() {}

    static {
        // nessun test va in rete: gli host dell'app vanno allo stand-in, che senza server li rifiuta
        try { stubs.StandIn.route(); } catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /** Avvia MainActivity come il sistema; AssetStore vive quanto il processo, quindi si ricrea. */
    static MainActivity start() { return start(null); }

    static MainActivity start(android.content.Intent intent) { return launch(intent).setup().get(); }

    static ActivityController<MainActivity> launch(android.content.Intent intent) {
        try {
            Field f = AssetStore.class.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    static WebView web(MainActivity act) { return act.getBridge().getWebView(); }

    static WebViewClient client(MainActivity act) { return shadowOf(web(act)).getWebViewClient(); }

    static String loaded(MainActivity act) { return shadowOf(web(act)).getLastLoadedUrl(); }

    static WebResourceRequest request(String method, String url, String... header) {
        Map<String, String> h = new HashMap<>();
        for (int i = 0; i + 1 < header.length; i += 2) h.put(header[i], header[i + 1]);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return h; }
        };
    }

    /** Fa girare la UI finché la condizione vale (i thread dell'app lavorano intanto), al più 10 s. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condizione mai raggiunta");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Una richiesta della pagina passa dal WebViewClient dell'app (null: va in rete). */
    static android.webkit.WebResourceResponse intercept(MainActivity act, WebResourceRequest req) {
        return client(act).shouldInterceptRequest(web(act), req);
    }

    /** Quante volte lo stand-in ha ricevuto questa richiesta ("METODO percorso stato"). */
    static long calls(String call) {
        return stubs.StandIn.log.stream().filter(call::equals).count();
    }

    /** La vista visibile con questo testo (pulsante, messaggio), o null. */
    static TextView shown(android.app.Activity act, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return find(act.getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static void click(android.app.Activity act, String text) {
        shown(act, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Una pagina del sito finisce di caricarsi nella WebView dell'app. */
    static void finish(MainActivity act, String path) {
        client(act).onPageFinished(web(act), RpConfig.SITE + path);
    }

    /** L'utente entra nel sito (cookie di sessione) e apre il gioco: l'app registra il dispositivo. */
    static void register(MainActivity act, String user) {
        android.webkit.CookieManager.getInstance().setCookie("https://service.example", stubs.StandIn.login(user));
        finish(act, "/game/play");
        until(() -> AppSession.hasProfile(act));
    }

    /** Tocca la voce del menu dell'app (aperto dal tasto indietro su una pagina di gioco). */
    static void menu(MainActivity act, int item) {
        act.onBackPressed();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String body(android.webkit.WebResourceResponse r) throws java.io.IOException {
        return new String(r.getData().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
