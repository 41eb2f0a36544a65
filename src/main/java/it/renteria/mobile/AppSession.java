/*
 * Keeps a per-install session in private SharedPreferences (device id, server-issued secret, user
 * id, username, push token and no-profile flag) and exchanges it with a JSON API through the
 * shared post helper. registerDevice sends the device profile together with the WebView cookies
 * and stores the returned secret, which hasProfile treats as the signed-in state. The other calls
 * then authenticate with device-id and secret headers. The device id is created lazily on first
 * read, so any method can run first. logout tries the server call first, then clears local keys
 * and cookies whatever its outcome.
 */
package it.renteria.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Sessione API dell'app.
 * Profilo del dispositivo e token push gestiti qui.
 */
public final class AppSession {

    /**
     * All keys share this file, and logout and unregister remove keys one by one, so device_id and
     * no_profile survive both.
     */
    private static final String PREFS = "renteria_session";
    private static final String TAG = "RPSession";

    private AppSession() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The first call stores a random UUID with apply(), so later calls return the same id until
     * app data is cleared.
     */
    public static String deviceId(Context c) {
        SharedPreferences p = sp(c);
        String id = p.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * A profile exists only while a secret from registerDevice is stored; username or user_id
     * alone do not count.
     */
    public static boolean hasProfile(Context c) {
        return sp(c).getString("secret", null) != null;
    }

    public static String username(Context c) {
        return sp(c).getString("username", "");
    }

    public static boolean noProfileMode(Context c) {
        return sp(c).getBoolean("no_profile", false);
    }

    public static void setNoProfileMode(Context c, boolean on) {
        sp(c).edit().putBoolean("no_profile", on).apply();
    }

    /**
     * The token is kept even without a profile so registerDevice can send it later; logout removes
     * it.
     */
    public static String pendingFcm(Context c) {
        return sp(c).getString("fcm", null);
    }

    public static void setFcm(Context c, String token) {
        sp(c).edit().putString("fcm", token).apply();
    }

    /**
     * Builds the same device and secret headers that post adds when device is true, for requests
     * made outside post; the secret header is left out when there is no profile.
     */
    public static Map<String, String> resumeHeaders(Context c) {
        Map<String, String> h = new HashMap<>();
        h.put("X-RenteRia-Device", deviceId(c));
        String secret = sp(c).getString("secret", null);
        if (secret != null) h.put("X-RenteRia-Secret", secret);
        return h;
    }

    /** POST /app/v2/device — invia i cookie della WebView. */
    public static void registerDevice(Context c) {
        // Sends cookies only (session true, device false), so the server links the device to
        // whoever is logged into the WebView.
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId(c));
            body.put("app_version", BuildConfig.VERSION_NAME);
            body.put("version_code", BuildConfig.VERSION_CODE);
            body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("android", Build.VERSION.SDK_INT);
            String fcm = pendingFcm(c);
            if (fcm != null) body.put("fcm_token", fcm);

            JSONObject res = post(c, "/app/v2/device", body, true, false);
            // A null or non-ok reply leaves the stored profile untouched, and any failure is only
            // logged.
            if (res != null && res.optBoolean("ok")) {
                String oldUid = sp(c).getString("user_id", null);
                // optLong returns 0 when user_id is absent, so the stored id becomes "0" in that
                // case.
                String newUid = String.valueOf(res.optLong("user_id"));
                sp(c).edit()
                    .putString("secret", res.optString("secret"))
                    .putString("user_id", newUid)
                    .putString("username", res.optString("username"))
                    .putBoolean("no_profile", false)
                    .apply();
                // An account switch is only logged; no other stored data is cleared.
                if (oldUid != null && !oldUid.equals(newUid)) {
                    Log.i(TAG, "profilo cambiato");
                }
            }
        } catch (Throwable t) { Log.w(TAG, "register", t); }
    }

    public static void updatePushToken(Context c, String fcmToken) {
        // The token is saved before the profile check so the next registerDevice still sends it.
        setFcm(c, fcmToken);
        if (!hasProfile(c)) return;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId(c));
            body.put("fcm_token", fcmToken);
            post(c, "/app/v2/push/token", body, false, true);
        } catch (Throwable t) { Log.w(TAG, "push token", t); }
    }

    public static void logout(Context c) {
        /* prima invalida lato server, poi rimuove i dati locali */
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId(c));
            // The reply is ignored, and the local cleanup below runs even if this request throws.
            post(c, "/app/v2/logout", body, true, true);
        } catch (Throwable t) { Log.w(TAG, "logout", t); }
        /* Logout FCM: SOLO se la dipendenza è nel build (riflesso, nessun crash se assente) */
        try {
            // Looks the class up by name so the build needs no Firebase dependency; a missing
            // class or any failure is swallowed.
            Class<?> fm = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Object inst = fm.getMethod("getInstance").invoke(null);
            fm.getMethod("deleteToken").invoke(inst);
        } catch (Throwable ignored) {}
        // device_id is kept, so the next registration reuses the same id.
        sp(c).edit().remove("secret").remove("user_id").remove("username").remove("fcm").apply();
        /* rimuove i cookie della WebView */
        try {
            CookieManager cm = CookieManager.getInstance();
            // A null callback means no completion notice; flush persists the removal.
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable ignored) {}
    }

    /** Disiscrive il dispositivo sul server e rimuove il profilo locale. */
    public static void unregisterIfLoggedOut(Context c) {
        if (!hasProfile(c)) return;
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId(c));
            post(c, "/app/v2/device/unregister", body, false, true);
        } catch (Throwable ignored) {}
        // Unlike logout, this keeps the fcm token and the WebView cookies.
        sp(c).edit().remove("secret").remove("user_id").remove("username").apply();
    }

    /**
     * Returns the server JSON with _http added, or null if the request throws.
     */
    public static JSONObject pushTest(Context c) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId(c));
            return post(c, "/app/v2/push/test", body, true, true);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * session attaches the WebView cookies and device attaches the device-id and secret headers.
     * Network errors propagate, but any body that is not a JSON object is replaced by a fallback.
     * Example: a 500 reply with an HTML body fails to parse and returns {"ok":false,"_http":500}.
     */
    static JSONObject post(Context c, String path, JSONObject body, boolean session, boolean device) throws Exception {
        HttpURLConnection conn = AssetStore.open("https://service.example" + path);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // A 3xx reply is not followed; its own code is returned, usually through the fallback
        // object.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Requested-With", BuildConfig.APPLICATION_ID);
        if (session) {
            String cookie = CookieManager.getInstance().getCookie("https://service.example");
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        }
        if (device) {
            conn.setRequestProperty("X-RenteRia-Device", deviceId(c));
            String secret = sp(c).getString("secret", null);
            if (secret != null) conn.setRequestProperty("X-RenteRia-Secret", secret);
        }
        int code;
        String text = "";
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, which can be null, and text then stays
            // "".
            try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (is != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] tmp = new byte[8192];
                    int n;
                    while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
                    text = buf.toString("UTF-8");
                }
            }
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect();
        }
        try {
            JSONObject j = new JSONObject(text);
            // The status is added so callers can tell an HTTP error from an ok:false reply.
            j.put("_http", code);
            return j;
        } catch (Exception e) {
            JSONObject fallback = new JSONObject();
            fallback.put("ok", false);
            fallback.put("_http", code);
            return fallback;
        }
    }

    public static String resumeUrl() {
        return "https://service.example/app/v2/resume";
    }
}
