/*
 * Checks a remote manifest for newer app and content versions and acts on them inside the host
 * Activity. check() starts a worker thread running checkBg, which reads the manifest, refreshes
 * the content index through AssetStore, and then offers an APK update or handles content; an APK
 * offer ends that check, so content waits for a later one. Missing content is fetched silently
 * when small, otherwise after the user accepts a top banner. The busy flag is set while a content
 * or APK download runs, and check, downloadAssets and downloadApk return early while it is set.
 * All view work is posted to the main-thread Handler, and a downloaded APK is hashed while
 * streamed, compared with the manifest's sha256 when one is given, then committed through
 * PackageInstaller with InstallReceiver as the result target.
 */
package it.renteria.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Aggiornamenti autonomi:
 * - manifest.json letto con un cache-buster che cambia ogni minuto;
 * - contenuti: scaricati in silenzio se piccoli, altrimenti proposti con un banner;
 * - app: banner con «più tardi»; obbligatorio solo se la versione installata
 *   è sotto min_versionCode.
 */
public class UpdateManager {

    private static final String TAG = "RPUpdate";

    private final Activity act;
    /**
     * Bound to the main looper, so lambdas posted from the worker threads below can touch views
     * and dialogs.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written by the download threads and read by callers on other threads.
     */
    private volatile boolean busy = false;
    /** l'aggiornamento app è già stato rimandato in questa sessione → niente più banner */
    private boolean laterApk = false;
    /** idem i contenuti: una volta scelto «più tardi», i prossimi check restano muti */
    private boolean laterAssets = false;
    /**
     * Manifest retries scheduled after failures; once it reaches 3 no more are scheduled, and
     * nothing here resets it, so the limit covers the whole life of this instance.
     */
    private int retries = 0;
    /**
     * Written by the check thread and read by downloadApkFromMenu; it stays null until a manifest
     * has parsed successfully.
     */
    private JSONObject lastManifest;   // ultimo manifest letto, serve anche al menu

    /**
     * Banner views are built on the first showBanner call and reused afterwards; null means no
     * banner has been shown yet.
     */
    private FrameLayout bannerWrap;
    private TextView bannerText;
    private Button bannerBtn, bannerLater;

    public UpdateManager(Activity a) { this.act = a; }

    /** Avvia il controllo in background, se non c'è già un download in corso. */
    public void check() {
        // A check requested during a download is dropped, not queued.
        if (busy) return;
        new Thread(this::checkBg, "rp-update-check").start();
    }

    private void checkBg() {
        AssetStore store = AssetStore.get(act);
        JSONObject m;
        try {
            // The query value is the current minute count, e.g. 125000 ms gives t=2, so all
            // requests within the same minute share one URL.
            String url = "https://updates.example/downloads/manifest.json" + "?t=" + (System.currentTimeMillis() / 60000);
            m = new JSONObject(httpGet(url));
            lastManifest = m;
        } catch (Throwable e) {
            // offline: riprova dopo 20 secondi, al massimo 3 volte
            Log.w(TAG, "manifest: " + e);
            // This is reached on every manifest failure, whether or not a retry is scheduled.
            store.markRemoteAttempted();
            if (retries < 3) {
                retries++;
                // The retry goes through check(), so it is skipped if a download has started in
                // the meantime.
                ui.postDelayed(this::check, 20_000);
            }
            return;
        }

        // --- contenuti ---
        JSONObject assets = m.optJSONObject("assets");
        List<String> missing = null;
        if (assets != null) {
            try {
                // The returned list, when not empty, is what is later sized with sizeOf and passed
                // to downloadDelta; a failure here leaves it null, so content is skipped in this
                // check.
                missing = store.refreshRemote(assets.optString("index_url"),
                                              assets.optString("version"));
            } catch (Throwable e) {
                Log.w(TAG, "index", e);
                store.markRemoteAttempted();
            }
        } else store.markRemoteAttempted();

        // --- app ---
        JSONObject apk = m.optJSONObject("apk");
        if (apk != null) {
            // A missing versionCode reads as 0 and so never counts as newer than the installed
            // build.
            int remote = apk.optInt("versionCode", 0);
            int floor = apk.optInt("min_versionCode", 0);
            if (remote > BuildConfig.VERSION_CODE) {
                // Example: installed 40, remote 45, floor 42 gives a forced update; with floor 0
                // or 40 the user gets the optional banner.
                boolean mandatory = BuildConfig.VERSION_CODE < floor;
                ui.post(() -> offerApk(apk, mandatory));
                // Content is not considered in this check while an app update is pending.
                return;   // prima l'app
            }
        }

        // --- sotto soglia scarica in silenzio, altrimenti chiede con un banner ---
        if (missing != null && !missing.isEmpty() && assets != null) {
            long size = store.sizeOf(missing);
            String baseUrl = assets.optString("base_url", "https://updates.example/");
            final List<String> toFetch = missing;
            // At or under the threshold the download is silent, with no banner at all; larger sets
            // need the user's consent.
            if (size <= RpConfig.AUTO_DELTA_MAX_BYTES) {
                downloadAssets(baseUrl, toFetch, size, true);
            } else if (!laterAssets) {
                ui.post(() -> showBanner(
                    "Aggiornamento disponibile – Nuovi contenuti (" + mb(size) + ")",
                    "Scarica", v -> downloadAssets(baseUrl, toFetch, size, false),
                    v -> { laterAssets = true; hideBanner(); }));
            }
        }
    }

    /**
     * Runs on whichever thread calls it: the check thread for silent downloads, the UI thread for
     * the banner button. The actual transfer always happens on a new thread.
     */
    private void downloadAssets(String baseUrl, List<String> missing, long size, boolean silent) {
        if (busy) return;
        // Set before the thread starts so a second call arriving meanwhile returns at the check
        // above.
        busy = true;
        if (!silent)
            ui.post(() -> showBanner("Scarico i nuovi contenuti… 0%", null, null, null));
        new Thread(() -> {
            // The returned count is read as the result: greater than 0 is reported as success, 0
            // as failure.
            int n = AssetStore.get(act).downloadDelta(baseUrl, missing, (done, total) -> {
                if (!silent && total > 0) {
                    // Example: 3 MB done of 12 MB total gives 25; the total > 0 guard avoids a
                    // division by zero.
                    int pct = (int)(done * 100 / total);
                    ui.post(() -> {
                        if (bannerText != null)
                            bannerText.setText("Scarico i nuovi contenuti… " + pct + "%");
                    });
                }
            });
            busy = false;
            if (!silent) ui.post(() -> {
                showBanner(n > 0 ? "Contenuti aggiornati ✓" : "Download non riuscito, riprovo più tardi",
                           null, null, null);
                ui.postDelayed(this::hideBanner, 3500);
            });
        }, "rp-delta").start();
    }

    /**
     * Runs on the UI thread via ui.post. A forced offer is a non-cancellable dialog whose only
     * button starts the download; an optional one is the banner, unless it was already postponed
     * in this session.
     */
    private void offerApk(JSONObject apk, boolean forced) {
        String ver = apk.optString("versionName", "");
        long size = apk.optLong("size", 0);
        String notes = apk.optString("notes", "");
        if (forced) {
            new AlertDialog.Builder(act)
                .setTitle("Aggiornamento obbligatorio")
                .setMessage("È uscita RenteRia " + ver + " (" + mb(size) + ").\n"
                    + "Per continuare a giocare devi aggiornare l'app."
                    + (notes.isEmpty() ? "" : "\n\n" + notes))
                .setCancelable(false)
                .setPositiveButton("Aggiorna ora", (d, w) -> downloadApk(apk, true))
                .show();
        } else if (!laterApk) {
            showBanner("Aggiornamento disponibile – RenteRia " + ver + " (" + mb(size) + ")",
                       "Aggiorna", v -> downloadApk(apk, false),
                       v -> { laterApk = true; hideBanner(); });
        }
    }

    /** Dal menu: scarica l'APK dell'ultimo manifest letto.
     *  Se è già l'ultima versione lo dice, altrimenti identico al banner. */
    public void downloadApkFromMenu() {
        // With no manifest read yet, or no newer versionCode in it, the banner reports the
        // installed version as the latest.
        JSONObject apk = lastManifest != null ? lastManifest.optJSONObject("apk") : null;
        if (apk != null && apk.optInt("versionCode") > BuildConfig.VERSION_CODE)
            downloadApk(apk, false);
        else ui.post(() -> {
            showBanner("Hai già l'ultima versione di RenteRia ✓", null, null, null);
            ui.postDelayed(this::hideBanner, 3000);
        });
    }

    /**
     * Builds dialogs and calls showBanner directly, so it must be called on the UI thread.
     */
    private void downloadApk(JSONObject apk, boolean forced) {
        if (busy) return;
        // permesso "installa da origini sconosciute" per questa app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !act.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(act)
                .setTitle("Permesso richiesto")
                .setMessage("Per installare l'aggiornamento, consenti a RenteRia di installare app.\n"
                    + "Tocca \"Apri impostazioni\", attiva \"Consenti da questa fonte\" e torna qui.")
                .setCancelable(!forced)
                .setPositiveButton("Apri impostazioni", (d, w) -> {
                    try {
                        act.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + act.getPackageName())));
                    } catch (Throwable x) { /* noop */ }
                })
                .setNegativeButton(forced ? null : "Più tardi", null)
                .show();
            return;
        }

        busy = true;
        showBanner("Scarico l'aggiornamento… 0%", null, null, null);
        new Thread(() -> {
            // The name carries the versionCode, e.g. renteria-45.apk under cache/updates, so a new
            // download of the same version overwrites the old file.
            File out = new File(act.getCacheDir(), "updates/renteria-"
                + apk.optInt("versionCode") + ".apk");
            try {
                out.getParentFile().mkdirs();
                HttpURLConnection c = AssetStore.open(apk.getString("url"));
                // The manifest size takes precedence; the Content-Length is only the fallback, and
                // if that is unknown (-1) the percentage stays at 0.
                long total = apk.optLong("size", c.getContentLengthLong());
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream();
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] b = new byte[131072];
                    long done = 0;
                    int last = -1, r;
                    while ((r = in.read(b)) > 0) {
                        os.write(b, 0, r);
                        md.update(b, 0, r);
                        done += r;
                        int pct = total > 0 ? (int)(done * 100 / total) : 0;
                        // Posts only when the whole percentage changes, so at most about 101 UI
                        // updates per download however small the reads are.
                        if (pct != last) {
                            last = pct;
                            ui.post(() -> { if (bannerText != null)
                                bannerText.setText("Scarico l'aggiornamento… " + pct + "%"); });
                        }
                    }
                } finally { c.disconnect(); }
                String want = apk.optString("sha256", "");
                // An empty sha256 in the manifest skips the check; otherwise the hex digest is
                // compared ignoring case.
                if (!want.isEmpty() && !want.equalsIgnoreCase(AssetStore.hex(md.digest())))
                    throw new Exception("file danneggiato");
                ui.post(() -> showBanner("Installo l'aggiornamento…", null, null, null));
                // Runs on this worker thread; install only hands the session to the system, and
                // the outcome arrives through InstallReceiver.
                install(out);
            } catch (Throwable t) {
                Log.w(TAG, "apk", t);
                // Removes a partial or mismatching file so it is not left in the cache.
                out.delete();
                ui.post(() -> {
                    showBanner("Download non riuscito. Riprova più tardi.", null, null, null);
                    ui.postDelayed(this::hideBanner, 4000);
                });
            } finally {
                // Cleared whatever the outcome, including after a successful commit.
                busy = false;
            }
        }, "rp-apk").start();
    }

    // ---------- installazione via PackageInstaller ----------
    private void install(File apk) throws Exception {
        // Copies the APK into a full-install session for this app's own package and commits it;
        // any failure abandons the session and rethrows to downloadApk, which reports it.
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(act.getPackageName());
        sp.setSize(apk.length());
        // The session id also serves as the PendingIntent request code, giving each session its
        // own PendingIntent.
        int id = pi.createSession(sp);
        PackageInstaller.Session s = pi.openSession(id);
        try {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] b = new byte[131072];
                int r;
                while ((r = in.read(b)) > 0) out.write(b, 0, r);
                // Flushes the written bytes to storage before the session is committed.
                s.fsync(out);
            }
            Intent intent = new Intent(act, InstallReceiver.class);
            // From Android 12 the PendingIntent must be mutable so the installer can add its
            // status extras to the broadcast.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pc = PendingIntent.getBroadcast(act, id, intent, flags);
            s.commit(pc.getIntentSender());
        } catch (Exception e) {
            // Abandoning releases the half-written session; the exception is then rethrown.
            s.abandon();
            throw e;
        } finally { s.close(); }
    }

    // ---------- banner: riquadro in cima allo schermo ----------
    private int dp(int v) {
        // Converts dp to pixels, truncating; at density 2.0, dp(14) gives 28.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            v, act.getResources().getDisplayMetrics());
    }

    /**
     * Must run on the UI thread. A null btn or later hides that button; the text is replaced on
     * each call and the banner is made visible and raised above the other content.
     */
    public void showBanner(String text, String btn, View.OnClickListener action,
                              View.OnClickListener later) {
        if (bannerWrap == null) {
            bannerWrap = new FrameLayout(act);
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(10), dp(8), dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColors(new int[]{ Color.parseColor("#3b1d8f"), Color.parseColor("#1f8f4e") });
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            bg.setCornerRadius(dp(14));
            row.setBackground(bg);
            row.setElevation(dp(6));

            bannerText = new TextView(act);
            bannerText.setTextColor(Color.WHITE);
            bannerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            bannerText.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(bannerText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            bannerBtn = mkBtn("#ffffff", "#3b1d8f");
            row.addView(bannerBtn);
            // Fully transparent background, so only the white text shows.
            bannerLater = mkBtn("#00000000", "#ffffff");
            row.addView(bannerLater);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
            lp.setMargins(dp(10), dp(10), dp(10), 0);
            bannerWrap.addView(row, lp);
            // Added on top of the Activity's existing content rather than replacing it.
            act.addContentView(bannerWrap, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        bannerText.setText(text);
        bannerBtn.setVisibility(btn != null ? View.VISIBLE : View.GONE);
        if (btn != null) { bannerBtn.setText(btn); bannerBtn.setOnClickListener(action); }
        bannerLater.setVisibility(later != null ? View.VISIBLE : View.GONE);
        if (later != null) { bannerLater.setText("Più tardi"); bannerLater.setOnClickListener(later); }
        bannerWrap.setVisibility(View.VISIBLE);
        bannerWrap.bringToFront();
    }

    private Button mkBtn(String bg, String fg) {
        Button b = new Button(act);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor(fg));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(bg));
        gd.setCornerRadius(dp(10));
        b.setBackground(gd);
        // Both minimums are cleared so the padding alone sets the button height.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Only hides the banner; the views are kept for the next showBanner.
     */
    public void hideBanner() { if (bannerWrap != null) bannerWrap.setVisibility(View.GONE); }

    // ---------- util ----------
    static String mb(long b) {
        // Used when the size is unknown or zero. Example: 2500000 bytes is about 2.38 MB and
        // rounds up to "3 MB"; 500000 bytes gives "meno di 1 MB".
        if (b <= 0) return "pochi MB";
        double m = b / 1048576.0;
        if (m < 1) return "meno di 1 MB";
        return String.format(Locale.ITALY, "%.0f MB", Math.ceil(m));
    }

    static String httpGet(String url) throws Exception {
        HttpURLConnection c = AssetStore.open(url);
        c.setRequestProperty("Accept", "application/json");
        try {
            // Any status other than 200, redirects included, is treated as a failure.
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int r;
                while ((r = in.read(b)) > 0) bo.write(b, 0, r);
                // The body is decoded as UTF-8 whatever the server's declared charset.
                return bo.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }
}
