/*
 * Hosts the web game in a Capacitor bridge activity and tunes its WebView: user agent tag,
 * rendering, a one-time cache reset after an app update, and dark-mode suppression. A JavaScript
 * shim gives pages of the site vibrate, keep-awake, menu and logout commands. The pages post these
 * as plain strings over one named channel, and handleNativeCommand parses them. A replacement
 * WebViewClient serves requests from AssetStore first and turns main-frame failures into a native
 * offline overlay, which a backoff timer and a network callback keep retrying. Profile state from
 * AppSession decides at launch whether to resume a saved session or show a no-profile screen, and
 * page-finished events drive device registration and the notification prompt.
 */
package it.renteria.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {

  /**
   * Distinct request codes tag the microphone and notification permission requests made by this
   * activity.
   */
  private static final int REQ_MIC = 4821;
  private static final int REQ_NOTIF = 4822;
  /**
   * Black is shared by the status bar, the navigation bar and the WebView background, so no light
   * strip shows before the page paints.
   */
  private static final int BAR_COLOR = Color.BLACK;
  /**
   * Global name under which the shim finds the native side, both for the web message listener and
   * for the JavaScript interface fallback; it must match window.RenteRiaNativeAndroid inside
   * SHIM_JS.
   */
  private static final String NATIVE_CHANNEL = "RenteRiaNativeAndroid";
  /**
   * The __native guard makes re-injection a no-op, so repeated runs do not stack intervals.
   * vibrate turns NaN or non-positive input into 200 and caps it at 2000, so vibrate() sends
   * "vibrate:200" and vibrate(5000) sends "vibrate:2000". keepAwake(false) sends 0 and any other
   * value sends 1. logout maps only 'none' to none. Inside a /play iframe, a one-second poll sums
   * the unread badge digits, or counts 1 for an unseen icon. It vibrates only when the sum rises;
   * the first reading just replaces the -1 baseline.
   */
  private static final String SHIM_JS =
      "(function(){try{"
      + "if(window.RenteRiaNative&&window.RenteRiaNative.__native)return;"
      + "var ch=window.RenteRiaNativeAndroid;"
      + "function send(c){try{if(ch&&ch.postMessage)ch.postMessage(String(c));}catch(e){}}"
      + "var api={__native:true,platform:'android',version:'2.0.2',"
      + "vibrate:function(ms){ms=parseInt(ms,10);if(!(ms>0))ms=200;if(ms>2000)ms=2000;send('vibrate:'+ms);return !!ch;},"
      + "keepAwake:function(on){send('keepAwake:'+(on===false?0:1));return !!ch;},"
      + "menu:function(){send('menu');return !!ch;},"
      // "switch" => cambio profilo, "none" => esci senza profilo. Il logout vero lo fa il lato
      // Java: cancella i dati WebView e riporta a /entra.
      + "logout:function(mode){send('logout:'+(mode==='none'?'none':'switch'));return !!ch;},"
      + "app:'rplife-2'};"
      + "window.RenteRiaNative=api;"
      + "try{window.dispatchEvent(new CustomEvent('renteria-native-ready',{detail:{platform:'android'}}));}catch(e){}"
      // Vibrazione su arrivo messaggio: solo dentro l'iframe del gioco (/play), a pagina visibile.
      // Conta gli avvisi di messaggio non letti; se il conteggio sale => vibra.
      + "if(window.top!==window&&/^\\/play(\\/|$)/.test(location.pathname)){"
      + "var last=-1,sel='.nitro-friends-messenger .layout-item-count, .nitro-messenger .layout-item-count, .friends-messenger .layout-item-count, .icon-message .layout-item-count, .mensajesmovilgen .layout-item-count';"
      + "var cnt=function(){var t=0;try{document.querySelectorAll(sel).forEach(function(el){var n=parseInt((el.textContent||'').replace(/\\D/g,''),10);if(n>0)t+=n;});"
      + "if(t<=0&&document.querySelector('.icon-message.is-unseen, .mensajesmovilgen.is-unseen'))t=1;}catch(e){}return t;};"
      + "setInterval(function(){if(document.hidden)return;var c=cnt();if(last>=0&&c>last&&c>0)api.vibrate(180);last=c;},1000);}"
      + "}catch(e){}})();";

  /**
   * Commands, network callbacks and worker threads post their view work here, so views are only
   * touched on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private UpdateManager updates;
  private FrameLayout offlineOverlay;
  private FrameLayout noProfileOverlay;
  private TextView offlineMessage;
  /**
   * Set when a main-frame load fails and cleared at every page start. When the network returns, it
   * decides between a full reload and just hiding the overlay. It is volatile because it is
   * written from WebView callbacks.
   */
  private volatile boolean mainFrameFailed = false;
  private long lastVibrateAt = 0L;
  /**
   * True once the shim is registered as a document-start script; onPageFinished then skips
   * injecting it by hand.
   */
  private boolean nativeShimViaDocStart = false;
  /**
   * These two flags track the resume load that startProfileFlow starts. resumeStarted turns true
   * when a URL containing /app/v2/resume begins loading, and onMainPageFinished ignores an /entra
   * finish that arrives before that.
   */
  private volatile boolean resumePending = false;
  private volatile boolean resumeStarted = false;
  /**
   * Throttles device registration to at most one run per 60 seconds of /game/play page finishes.
   */
  private long lastRegisterAt = 0L;
  /**
   * Counts retries scheduled since the overlay last became visible; scheduleRetry uses it as the
   * backoff exponent.
   */
  private int retryAttempt = 0;
  /**
   * Runs only while the overlay is visible. It reloads only when the device is online and a
   * main-frame load really failed. An overlay shown merely for a lost network waits for the
   * network callback or the Riprova tap.
   */
  private final Runnable autoRetry = new Runnable() {
    @Override public void run() {
      if (offlineOverlay == null || offlineOverlay.getVisibility() != View.VISIBLE) return;
      // Online di nuovo: ricaricare subito SOLO se c'è stato un errore vero del frame principale.
      if (isOnline() && mainFrameFailed) {
        if (offlineMessage != null)
          offlineMessage.setText("Connessione persa, mi ricollego... (tentativo " + (retryAttempt + 1) + ")");
        reloadSite();
      }
      // The hideOffline that reloadSite posted runs after this and removes the rescheduled
      // callback, so the chain ends once a reload starts. Without a reload the timer keeps going
      // with a longer delay.
      scheduleRetry();
    }
  };
  private ConnectivityManager.NetworkCallback netCallback;
  /**
   * Starts at construction time, so the first onResume does not repeat the check onCreate just
   * made; the next check comes after 30 minutes.
   */
  private long lastUpdateCheck = System.currentTimeMillis();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Prepara SUBITO lo store offline: serve già al primo intercept delle richieste.
    AssetStore.get(this);
    // The same UpdateManager serves the menu, logout and test-notification banners, plus the
    // throttled check in onResume.
    updates = new UpdateManager(this);
    updates.check();
    // Canali notifiche pronti prima di qualunque push in arrivo.
    RpNotify.ensureChannels(this);
    // super.onCreate builds the Capacitor bridge and its WebView; every step below depends on
    // getBridge().
    super.onCreate(savedInstanceState);

    // Resize mode keeps focused inputs above the keyboard, and the keyboard starts hidden.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // The screen stays on by default; the page can clear this through the keepAwake:0 command.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(BAR_COLOR);
    getWindow().setNavigationBarColor(BAR_COLOR);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().getDecorView().setForceDarkAllowed(false);
    }
    applyImmersive();
    ensureMicPermission();

    Bridge bridge = getBridge();
    // Without a bridge or WebView, all later setup is skipped, including offline handling, the
    // profile flow and the launch URL.
    if (bridge == null) return;
    WebView web = bridge.getWebView();
    if (web == null) return;

    web.setBackgroundColor(BAR_COLOR);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setNestedScrollingEnabled(false);
    web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // Prerasterizza subito lo scorrimento/animazione supportati dalla versione di Android.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Called by reflection with every failure swallowed, so a device lacking the method just
      // keeps the default.
      try {
        WebView.class.getMethod("setOffscreenPreRaster", boolean.class)
            .invoke(web, true);
      } catch (Throwable ignored) { /* API non presente su questa versione */ }
    }

    WebSettings s = web.getSettings();
    String ua = s.getUserAgentString();
    // Appended only when the marker is absent, so setup running again on the same settings does
    // not stack the tag.
    if (ua == null || !ua.contains("RenteRia-App/"))
      s.setUserAgentString((ua == null ? "" : ua) + " " + RpConfig.UA_TAG);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    // Dopo un cambio di versione dell'app svuota una volta la cache della WebView.
    try {
      // A stored code that differs from the installed versionCode clears the cache once. Example:
      // stored 14, installed 15 clears the cache and stores 15; the next launch matches and skips.
      // The -1 default makes the first run clear as well.
      SharedPreferences prefs = getSharedPreferences("renteria_app", MODE_PRIVATE);
      int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      if (prefs.getInt("cache_vc", -1) != versionCode) {
        web.clearCache(true);
        prefs.edit().putInt("cache_vc", versionCode).apply();
      }
    } catch (Throwable ignored) {}
    s.setAllowFileAccess(true);
    s.setLoadsImagesAutomatically(true);
    s.setBlockNetworkImage(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      s.setSafeBrowsingEnabled(false);
    }

    disableForcedDark(web, s);
    // The bridge and document-start script must be registered before startProfileFlow loads
    // anything, or the first page would miss the shim.
    installNativeBridge(web);
    // The client is installed before the resume load, so that load's start and finish events reach
    // onPageStarted and onMainPageFinished.
    installOfflineHandling(bridge);
    startProfileFlow(web);
    // The launch intent's URL is opened last, so its load replaces the resume load started just
    // above.
    handleOpenUrl(getIntent());
  }

  /**
   * Hides both system bars; a swipe shows them only transiently. Dark-appearance icons stay light
   * on the black bars. It runs again on focus gain and on resume, so the bars hide once more after
   * they reappear.
   */
  private void applyImmersive() {
    try {
      Window w = getWindow();
      WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
      c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      c.hide(WindowInsetsCompat.Type.systemBars());
      c.setAppearanceLightStatusBars(false);
      c.setAppearanceLightNavigationBars(false);
    } catch (Throwable ignored) {}
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) applyImmersive();
  }

  /**
   * Three mechanisms cover different Android and WebView versions; each is gated by SDK level or a
   * feature check, and any failure is ignored.
   */
  private void disableForcedDark(WebView web, WebSettings s) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) web.setForceDarkAllowed(false);
      if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false);
      if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
        WebSettingsCompat.setForceDark(s, WebSettingsCompat.FORCE_DARK_OFF);
    } catch (Throwable ignored) {}
  }

  private void installNativeBridge(WebView web) {
    // The listener and the document-start shim apply only to pages of the site (RpConfig.SITE) or
    // its subdomains. Frames from other origins get neither.
    Set<String> allowed = new HashSet<>();
    allowed.add(RpConfig.SITE);
    allowed.add(RpConfig.SITE.replace("://", "://*."));
    try {
      // The preferred path needs both features. If either is missing or registration throws,
      // control falls through to the JavaScript interface.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
          && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        WebViewCompat.addWebMessageListener(web, NATIVE_CHANNEL, allowed,
            (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
              if (message == null) return;
              handleNativeCommand(message.getData());
            });

        WebViewCompat.addDocumentStartJavaScript(web, SHIM_JS, allowed);
        // Set only after both registrations succeed; the return skips the fallback.
        nativeShimViaDocStart = true;
        return;
      }
    } catch (Throwable ignored) {
      // Percorso alternativo più basso livello.
    }

    try {
      // Fallback when document-start scripts or message listeners are unavailable. It uses the
      // same channel name, so the shim's window.RenteRiaNativeAndroid.postMessage works unchanged.
      // The shim is then injected from onPageFinished instead.
      web.addJavascriptInterface(new Object() {
        @JavascriptInterface
        public void postMessage(String data) {
          handleNativeCommand(data);
        }
      }, NATIVE_CHANNEL);
    } catch (Throwable ignored) {
      // Se il dispositivo non supporta il bridge il gioco resta usabile.
    }
  }

  /**
   * Parses the string protocol sent by the shim: "vibrate:<ms>", "menu", "logout:none|switch" and
   * "keepAwake:0|1". Unknown strings are ignored. Work touching the window is posted to ui,
   * because the caller may not be on the main thread.
   */
  private void handleNativeCommand(String data) {
    if (data == null) return;
    try {
      if (data.startsWith("vibrate:")) {
        // A non-numeric value throws NumberFormatException, which the outer catch drops. Any page
        // can post on the channel, so the range is clamped again here: "vibrate:5" becomes 10 ms
        // and "vibrate:9000" becomes 2000 ms.
        int ms = Integer.parseInt(data.substring("vibrate:".length()).trim());
        vibrate(Math.max(10, Math.min(ms, 2000)));
      } else if (data.equals("menu")) {
        ui.post(this::showAppMenu);
      } else if (data.startsWith("logout:")) {
        // Rispetta la scelta dell'utente tra cambio profilo e uscita senza profilo.
        boolean withoutProfile = data.endsWith("none");
        ui.post(() -> doLogout(withoutProfile));
      } else if (data.startsWith("keepAwake:")) {
        // Only a trailing "0" turns keep-screen-on off; any other suffix turns it on.
        boolean on = !data.endsWith("0");
        ui.post(() -> {
          if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Requests arriving within 250 ms of the last accepted one are dropped, not queued. The shim's
   * one-second badge poll is never affected by this.
   */
  private void vibrate(int ms) {
    long now = System.currentTimeMillis();
    if (now - lastVibrateAt < 250) return; // evita raffiche
    lastVibrateAt = now;
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (v == null || !v.hasVibrator()) return;
    // Android 8.0 and later use VibrationEffect at default amplitude; older versions use the plain
    // duration call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    else
      v.vibrate(ms);
  }

  private void installOfflineHandling(Bridge bridge) {
    // The overlay must exist before any callback below can call showOffline, since showOffline
    // returns early when it is null.
    buildOfflineOverlay();

    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Prima gli asset serviti da AssetStore, altrimenti il percorso normale di Capacitor.
        WebResourceResponse r = AssetStore.get(MainActivity.this).intercept(request);
        if (r != null) return r;
        return super.shouldInterceptRequest(view, request);
      }

      @Override
      public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        // Every page start clears the failure flag, so a later error callback for this load
        // decides it afresh.
        if (url != null && url.contains("/app/v2/resume")) resumeStarted = true;
        mainFrameFailed = false;
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onMainPageFinished(url);
        // On the fallback path the shim is injected after each page finishes; its __native guard
        // makes the repeats harmless.
        if (!nativeShimViaDocStart) {
          try { view.evaluateJavascript(SHIM_JS, null); } catch (Throwable ignored) {}
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only server errors of 500 and above on the main frame show the overlay. A 404, or a 503
        // on an image, leaves the page as it is.
        if (request != null && request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 500) {
          mainFrameFailed = true;
          showOffline("Il server si sta riavviando. Mi ricollego da solo tra pochi secondi...");
        }
      }

      @Override
      public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
        // Il processo renderer è morto: si ricrea l'activity invece di lasciar crashare l'app.
        android.util.Log.w("RenteRia", "render process gone, crash="
            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash()));
        ui.post(() -> {
          try {
            android.widget.Toast.makeText(MainActivity.this, "RenteRia si sta riaprendo…", android.widget.Toast.LENGTH_SHORT).show();
          } catch (Throwable ignored) {}
          recreate();
        });
        return true; // evento gestito: niente crash dell'host
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failed subresources are ignored. For the main frame, the message depends on whether the
        // device still reports a network.
        if (request != null && request.isForMainFrame()) {
          mainFrameFailed = true;
          showOffline(isOnline()
              ? "Connessione persa, mi ricollego..."
              : "Nessuna connessione a Internet. Riconnettiti e tocca Riprova.");
        }
      }
    });

    // Comparsa/perdita rete mentre l'app è aperta: aggiorna subito lo stato e riprendi da solo.
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm != null) {
        // Both handlers wait and then re-check isOnline. A drop that recovers within 2.5 seconds
        // shows nothing, and a network counts as back only if it still reports internet after 0.9
        // seconds.
        netCallback = new ConnectivityManager.NetworkCallback() {
          @Override public void onAvailable(android.net.Network network) {
            // breve attesa: la rete spesso è "available" prima di avere dati.
            ui.postDelayed(() -> onNetworkMaybeBack(), 900);
          }
          @Override public void onLost(android.net.Network network) {
            ui.postDelayed(() -> onNetworkMaybeLost(), 2500);
          }
        };
        // The callback only sees networks with the internet capability; onDestroy unregisters it.
        cm.registerNetworkCallback(
            new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            netCallback);
      }
    } catch (Throwable ignored) {}

    // Se NON c'è Internet all'apertura: non lasciare un WebView bianco, mostra l'overlay.
    if (!isOnline())
      showOffline("Nessuna connessione a Internet. Riconnettiti e tocca Riprova.");
  }

  /**
   * Shows the overlay without setting mainFrameFailed, so the page is only hidden and reloads only
   * if a load really failed.
   */
  private void onNetworkMaybeLost() {
    if (!isOnline())
      showOffline("Connessione persa, mi ricollego appena torni online...");
  }

  /**
   * Acts only while the overlay is visible. A failed page is reloaded; otherwise the page
   * underneath is intact and the overlay is just hidden.
   */
  private void onNetworkMaybeBack() {
    if (!isOnline()) return;
    if (offlineOverlay != null && offlineOverlay.getVisibility() == View.VISIBLE) {
      if (mainFrameFailed) reloadSite();
      else hideOffline();
    }
  }

  /**
   * The delay doubles from 3 s, with the shift capped at 4 and the result capped at 30 s: attempts
   * 0 to 3 wait 3, 6, 12 and 24 s, and attempt 4 onward waits 30 s. Removing the callback first
   * keeps only one retry pending.
   */
  private void scheduleRetry() {
    ui.removeCallbacks(autoRetry);
    long delay = Math.min(30000, 3000L << Math.min(retryAttempt, 4));
    retryAttempt++;
    ui.postDelayed(autoRetry, delay);
  }

  /**
   * Loads the bridge's server URL, or the app URL when that is empty, so the app restarts from its
   * start URL rather than from the page that was showing.
   */
  private void reloadSite() {
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) return;
    hideOffline();
    String url = bridge.getServerUrl();
    if (url == null || url.isEmpty()) url = bridge.getAppUrl();
    try { bridge.getWebView().loadUrl(url); } catch (Throwable ignored) {}
  }

  /**
   * An exception or a missing ConnectivityManager counts as online, so an unknown state never
   * shows the overlay. Android 6.0 and later require an active network with the internet
   * capability; older versions use NetworkInfo.isConnected.
   */
  private boolean isOnline() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm == null) return true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        android.net.Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(net);
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      }
      NetworkInfo ni = cm.getActiveNetworkInfo();
      return ni != null && ni.isConnected();
    } catch (Throwable ignored) {
      return true;
    }
  }

  /**
   * Converts dp to pixels and truncates: 24 dp at density 2.0 gives 48 px.
   */
  private int dp(int value) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
  }

  /**
   * Builds the full-screen overlay once at setup. It starts hidden and is clickable, so taps never
   * reach the WebView beneath. addContentView stacks it above the existing content.
   */
  private void buildOfflineOverlay() {
    offlineOverlay = new FrameLayout(this);
    offlineOverlay.setBackgroundColor(Color.parseColor("#0b1c2a"));
    offlineOverlay.setClickable(true);
    offlineOverlay.setVisibility(View.GONE);

    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.setPadding(dp(24), dp(24), dp(24), dp(24));

    TextView title = new TextView(this);
    title.setText("Connessione persa");
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    box.addView(title);

    offlineMessage = new TextView(this);
    offlineMessage.setTextColor(Color.parseColor("#b8c7d6"));
    offlineMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    offlineMessage.setGravity(Gravity.CENTER);
    offlineMessage.setPadding(0, dp(10), 0, dp(20));
    box.addView(offlineMessage);

    Button retry = new Button(this);
    retry.setText("Riprova");
    retry.setAllCaps(false);
    retry.setTextColor(Color.WHITE);
    retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(Color.parseColor("#1f8f4e"));
    bg.setCornerRadius(dp(10));
    retry.setBackground(bg);
    retry.setPadding(dp(28), dp(10), dp(28), dp(10));
    // A tap reloads only when a network is present; otherwise it only updates the message, and the
    // automatic retry keeps running.
    retry.setOnClickListener(v -> {
      if (isOnline()) reloadSite();
      else offlineMessage.setText("Ancora nessuna connessione. Controlla Wi-Fi o dati mobili e riprova.");
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    box.addView(retry, lp);

    FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    offlineOverlay.addView(box, boxLp);

    addContentView(offlineOverlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Posted, so any thread can call it. The text updates on every call, but the backoff restarts
   * only on the hidden-to-visible change, so repeated errors do not reset the delay to 3 s.
   */
  private void showOffline(final String message) {
    ui.post(() -> {
      if (offlineOverlay == null) return;
      if (offlineMessage != null && message != null) offlineMessage.setText(message);
      boolean wasHidden = offlineOverlay.getVisibility() != View.VISIBLE;
      offlineOverlay.setVisibility(View.VISIBLE);
      offlineOverlay.bringToFront();
      if (wasHidden) { retryAttempt = 0; scheduleRetry(); }
    });
  }

  /**
   * Stops the retry chain along with the overlay. retryAttempt is left as is here and reset by the
   * next showOffline.
   */
  private void hideOffline() {
    ui.post(() -> {
      if (offlineOverlay != null) offlineOverlay.setVisibility(View.GONE);
      ui.removeCallbacks(autoRetry);
    });
  }

  /**
   * Three outcomes. In no-profile mode with no saved profile, only the overlay shows and nothing
   * loads. With a profile, the default load is stopped and the resume URL is loaded with session
   * headers. Otherwise Capacitor's own start page is left loading.
   */
  private void startProfileFlow(WebView web) {
    if (AppSession.noProfileMode(this) && !AppSession.hasProfile(this)) {
      ui.post(this::showNoProfile);
      return;
    }
    if (AppSession.hasProfile(this)) {
      resumePending = true;
      resumeStarted = false;
      try {
        web.stopLoading();
        web.loadUrl(AppSession.resumeUrl(), AppSession.resumeHeaders(this));
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Runs for hosts of the site only. It logs the AssetStore hit counters, then acts on the path:
   * /game/play ends the resume and starts registration; /entra may trigger the logged-out check.
   */
  private void onMainPageFinished(String url) {
    if (url == null) return;
    Uri u;
    try { u = Uri.parse(url); } catch (Throwable ignored) { return; }
    if (!RpConfig.isRpHost(u.getHost())) return;
    String path = u.getPath() == null ? "" : u.getPath();

    // Diagnostica utile per far capire se il gioco è davvero NEL bundle.
    AssetStore store = AssetStore.get(this);
    android.util.Log.i("RenteRia", "page " + path
        + " local=" + (store.hitsBundled + store.hitsDelta)
        + " cache=" + store.hitsOndemandCache + " net=" + store.hitsOndemandNet
        + " miss=" + store.misses + " remote=" + store.getRemoteVersion());

    if (path.startsWith("/game/play")) {
      resumePending = false;
      long now = System.currentTimeMillis();
      if (now - lastRegisterAt > 60000) {
        lastRegisterAt = now;
        // Registration runs on a worker thread because the token fetch blocks. The token is
        // fetched first on the same thread, so it is stored before registerDevice runs.
        new Thread(() -> { fetchFcmTokenIfAvailable(); AppSession.registerDevice(getApplicationContext()); }, "rp-register").start();
      }
      ui.postDelayed(this::maybeAskNotifications, 4000);
    } else if (path.startsWith("/entra")) {
      // Example: the resume load sets pending true and started false. An /entra finish from an
      // earlier load returns here. Once /app/v2/resume has begun, a later /entra finish clears
      // pending and runs the check.
      if (resumePending && !resumeStarted) return;
      resumePending = false;
      if (AppSession.hasProfile(this)) {
        new Thread(() -> AppSession.unregisterIfLoggedOut(getApplicationContext()), "rp-unreg").start();
      }
    }
  }

  /**
   * Blocks up to 10 seconds, so it must stay off the main thread. With no Firebase app configured
   * it returns at once, and any failure is swallowed so registration still goes ahead.
   */
  private void fetchFcmTokenIfAvailable() {
    try {
      if (FirebaseApp.getApps(this).isEmpty()) return; // push non ancora configurato
      String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
      if (token != null) AppSession.setFcm(getApplicationContext(), token);
    } catch (Throwable ignored) {
      // Senza google-services.json/FCM il gioco resta completo, solo senza avvisi esterni.
    }
  }

  private boolean pushConfigured() {
    try { return !FirebaseApp.getApps(this).isEmpty(); } catch (Throwable t) { return false; }
  }

  /**
   * The dialog appears at most once. Every branch sets notif_asked first, so "Non ora" also counts
   * as asked. Below Android 13 there is no runtime permission to request, and an existing grant
   * also just marks the flag.
   */
  private void maybeAskNotifications() {
    SharedPreferences p = getSharedPreferences("renteria_app", MODE_PRIVATE);
    if (p.getBoolean("notif_asked", false)) return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { p.edit().putBoolean("notif_asked", true).apply(); return; }
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) { p.edit().putBoolean("notif_asked", true).apply(); return; }
    p.edit().putBoolean("notif_asked", true).apply(); // una sola richiesta automatica
    new AlertDialog.Builder(this)
        .setTitle("Attivare le notifiche?")
        .setMessage("RenteRia può avvisarti anche ad app chiusa per messaggi privati, richieste di amicizia, menzioni ed eventi di gioco.\nLe ricevi solo per il profilo collegato su questo telefono.")
        .setPositiveButton("Sì, attiva", (d, w) -> ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF))
        .setNegativeButton("Non ora", null)
        .show();
  }

  /**
   * The checks run in order. A visible no-profile overlay closes the app. History is walked back
   * except on the game page. In every other case the app menu opens.
   */
  @Override
  public void onBackPressed() {
    Bridge bridge = getBridge();
    WebView web = bridge != null ? bridge.getWebView() : null;
    if (noProfileOverlay != null && noProfileOverlay.getVisibility() == View.VISIBLE) {
      finish();
      return;
    }
    if (web != null && web.canGoBack()) {
      String url = web.getUrl();
      if (url == null || !url.contains("/game/play")) {
        web.goBack();
        return;
      }
    }
    showAppMenu();
  }

  /**
   * The click handler matches rows by position: 0 just closes the dialog, 1 sends a test
   * notification, 2 checks and downloads updates, 3 shows info, 4 offers logout. Reordering opts
   * means updating those indexes.
   */
  private void showAppMenu() {
    String user = AppSession.username(this);
    String[] opts = new String[] {
        "Torna al gioco",
        "Notifica di prova",
        "Cerca aggiornamenti",
        "Info app",
        user.isEmpty() ? "Esci" : ("Esci (" + user + ")")
    };
    new AlertDialog.Builder(this)
        .setTitle("RenteRia")
        .setItems(opts, (d, which) -> {
          if (which == 1) testNotification(); else if (which == 2) { updates.check(); updates.downloadApkFromMenu(); }
          else if (which == 3) showInfo();
          else if (which == 4) showLogoutChoice();
        })
        .show();
  }

  /**
   * The positive button keeps a profile-less login path (switch); the negative one sets no-profile
   * mode.
   */
  private void showLogoutChoice() {
    new AlertDialog.Builder(this)
        .setTitle("Esci")
        .setMessage("Vuoi accedere con un altro profilo o uscire senza profilo?\n" +
            "Uscendo non riceverai più notifiche su questo telefono.")
        .setPositiveButton("Cambia profilo", (d,w) -> doLogout(false))
        .setNegativeButton("Esci senza profilo", (d,w) -> doLogout(true))
        .setNeutralButton("Annulla", null)
        .show();
  }

  /**
   * Must start on the main thread because of the banner. AppSession.logout runs on a worker
   * thread. Back on the main thread, web storage is cleared before the login page loads, so the
   * old profile's stored data does not reach it. The no-profile overlay then covers the page when
   * requested.
   */
  private void doLogout(boolean withoutProfile) {
    updates.showBanner("Esco dal profilo…", null, null, null);
    new Thread(() -> {
      AppSession.logout(getApplicationContext());
      AppSession.setNoProfileMode(getApplicationContext(), withoutProfile);
      ui.post(() -> {
        updates.hideBanner();
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) {
          try { WebStorage.getInstance().deleteAllData(); } catch (Throwable ignored) {}
          bridge.getWebView().loadUrl(RpConfig.SITE + "/entra");
        }
        if (withoutProfile) showNoProfile();
      });
    }, "rp-logout").start();
  }

  /**
   * Built lazily on first use and reused afterwards. Accedi leaves no-profile mode and loads the
   * login page; Chiudi app finishes the activity. The buttons sit at the bottom over the splash
   * drawable.
   */
  private void showNoProfile() {
    if (noProfileOverlay == null) {
      noProfileOverlay = new FrameLayout(this);
      noProfileOverlay.setBackgroundResource(R.drawable.splash);
      noProfileOverlay.setClickable(true);
      LinearLayout box = new LinearLayout(this);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setGravity(Gravity.CENTER_HORIZONTAL);
      box.setPadding(dp(24), dp(24), dp(24), dp(48));
      TextView t = new TextView(this);
      t.setText("Nessun profilo attivo");
      t.setTextColor(Color.WHITE);
      t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
      t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      t.setGravity(Gravity.CENTER);
      box.addView(t);
      TextView m = new TextView(this);
      m.setText("Sei uscito da RenteRia su questo telefono.");
      m.setTextColor(Color.parseColor("#d6ccff"));
      m.setGravity(Gravity.CENTER);
      m.setPadding(0, dp(8), 0, dp(18));
      box.addView(m);
      Button login = new Button(this);
      login.setText("Accedi");
      login.setAllCaps(false);
      login.setTextColor(Color.WHITE);
      android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
      bg.setColor(Color.parseColor("#1f8f4e"));
      bg.setCornerRadius(dp(12));
      login.setBackground(bg);
      login.setPadding(dp(36), dp(10), dp(36), dp(10));
      login.setOnClickListener(v -> {
        AppSession.setNoProfileMode(this, false);
        noProfileOverlay.setVisibility(View.GONE);
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) bridge.getWebView().loadUrl(RpConfig.SITE + "/entra");
      });
      box.addView(login);
      Button close = new Button(this);
      close.setText("Chiudi app");
      close.setAllCaps(false);
      close.setTextColor(Color.WHITE);
      close.setBackgroundColor(Color.TRANSPARENT);
      close.setOnClickListener(v -> finish());
      box.addView(close);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.BOTTOM);
      noProfileOverlay.addView(box, lp);
      addContentView(noProfileOverlay, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    noProfileOverlay.setVisibility(View.VISIBLE);
    noProfileOverlay.bringToFront();
  }

  /**
   * On Android 13 and later without the permission it only requests it and returns, so the user
   * taps again after granting. With push configured and a profile, the server sends the test, and
   * a failed reply falls back to a local notification. Otherwise the local notification shows at
   * once.
   */
  private void testNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
      return;
    }
    if (pushConfigured() && AppSession.hasProfile(this)) {
      updates.showBanner("Invio notifica di prova dal server…", null, null, null);
      new Thread(() -> {
        org.json.JSONObject res = AppSession.pushTest(getApplicationContext());
        final boolean ok = res != null && res.optBoolean("ok");
        ui.post(() -> {
          updates.showBanner(ok ? "Notifica inviata: chiudi l'app per vederla arrivare ✓"
              : "Server push non pronto: mostro una notifica locale", null, null, null);
          // The result banner stays 3.5 seconds before hiding.
          ui.postDelayed(updates::hideBanner, 3500);
          if (!ok) RpNotify.show(this, "sistema",
              "RenteRia – notifica di prova", "Le notifiche di RenteRia funzionano su questo telefono.", null);
        });
      }, "rp-push-test").start();
    } else {
      RpNotify.show(this, "sistema",
        "RenteRia – notifica di prova", "Le notifiche di RenteRia funzionano su questo telefono.", null);
    }
  }

  /**
   * Summarises AssetStore counters. "Dal telefono" adds bundled, delta and on-demand cache hits,
   * and an empty remote version is shown as an index not read yet.
   */
  private void showInfo() {
    AssetStore s = AssetStore.get(this);
    String msg =
        "Versione app: 2.0.2 (15, preview)\n" +
        "Grafica nell'app: " + s.bundledCount() + " file (" + s.getBundledVersion() + ")\n" +
        "Contenuti aggiornati in app: " + s.deltaCount() + " file\n" +
        "Indice server: " + (s.getRemoteVersion().isEmpty() ? "non ancora letto" : s.getRemoteVersion()) + "\n" +
        "Cache grafica extra: " + UpdateManager.mb(s.ondemandBytes()) + "\n" +
        "Dal telefono: " + (s.hitsBundled + s.hitsDelta + s.hitsOndemandCache) +
          "  ·  Scaricati ora: " + s.hitsOndemandNet + "\n" +
        "Notifiche push: " + (pushConfigured() ? "attive" : "in attesa di configurazione") + "\n" +
        "Profilo: " + (AppSession.hasProfile(this) ? AppSession.username(this) : "nessuno");
    new AlertDialog.Builder(this)
        .setTitle("Info app")
        .setMessage(msg)
        .setPositiveButton("OK", null)
        .show();
  }

  /**
   * Consumes the rp_open_url extra so the same intent does not open it twice. A leading slash
   * makes it relative to SITE, so "/game/play" becomes SITE + "/game/play". Hosts outside the site
   * are ignored.
   */
  private void handleOpenUrl(Intent intent) {
    if (intent == null) return;
    String raw = intent.getStringExtra("rp_open_url");
    if (raw == null) return;
    intent.removeExtra("rp_open_url");
    try {
      Uri u = Uri.parse(raw.startsWith("/") ? RpConfig.SITE + raw : raw);
      if (!RpConfig.isRpHost(u.getHost())) return;
      Bridge bridge = getBridge();
      if (bridge != null && bridge.getWebView() != null) bridge.getWebView().loadUrl(u.toString());
    } catch (Throwable ignored) {}
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // BridgeActivity also calls this from super.onCreate with the launch intent: that URL is
    // opened at the end of onCreate, after the profile flow.
    if (intent != getIntent()) handleOpenUrl(intent);
  }

  /**
   * Asked at launch on Android 6.0 and later, only while RECORD_AUDIO is not yet granted;
   * MODIFY_AUDIO_SETTINGS goes in the same request.
   */
  private void ensureMicPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
    ActivityCompat.requestPermissions(this,
        new String[] { android.Manifest.permission.RECORD_AUDIO,
                       android.Manifest.permission.MODIFY_AUDIO_SETTINGS }, REQ_MIC);
  }

  @Override
  public void onPause() {
    // Flushing cookies writes the session to storage before the process can be killed in the
    // background.
    try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
    Bridge bridge = getBridge();
    if (bridge != null && bridge.getWebView() != null) {
      // Pausa COMPLETA: rendering della WebView e timer JS.
      bridge.getWebView().onPause();
      // pauseTimers acts on all WebViews in the process; onResume undoes it with resumeTimers.
      bridge.getWebView().pauseTimers();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    applyImmersive();
    Bridge bridge = getBridge();
    if (bridge != null && bridge.getWebView() != null) {
      bridge.getWebView().resumeTimers();
      bridge.getWebView().onResume();
    }
    // Catches a network lost while the app was in the background, which the delayed network
    // callback may not have shown yet.
    if (!isOnline())
      showOffline("Nessuna connessione a Internet. Riconnettiti e tocca Riprova.");
    // Controllo aggiornamenti silenzioso solo se non l'abbiamo fatto da poco.
    long now = System.currentTimeMillis();
    // Update checks in onResume are throttled to one per 30 minutes, counting from the last check
    // or from activity creation.
    if (updates != null && now - lastUpdateCheck > 30 * 60 * 1000L) {
      lastUpdateCheck = now;
      updates.check();
    }
  }

  @Override
  public void onDestroy() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      // Unregistering stops callbacks into a destroyed activity; removing autoRetry ends the retry
      // chain.
      if (cm != null && netCallback != null) cm.unregisterNetworkCallback(netCallback);
    } catch (Throwable ignored) {}
    ui.removeCallbacks(autoRetry);
    super.onDestroy();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Da TRIM_MEMORY_RUNNING_LOW in su chiede alla pagina di ridurre l'uso di memoria.
    if (level < TRIM_MEMORY_RUNNING_LOW) return;
    Bridge bridge = getBridge();
    if (bridge != null && bridge.getWebView() != null) {
      bridge.getWebView().evaluateJavascript(
          "(function(){try{if(window.RPLifeAndroidOptimize){window.RPLifeAndroidOptimize.lowMem(true);}}catch(e){}})();",
          null);
    }
  }
}
