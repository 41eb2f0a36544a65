/*
 * Creates the RenteRia notification channels and posts notifications that open MainActivity,
 * passing an optional URL in the "rp_open_url" extra. show first calls ensureChannels so the
 * target channel exists, then picks it through channelFor, so a null or unknown category is posted
 * to "sistema". Both methods read the CHANNELS table, whose first column is the channel id.
 */
package it.renteria.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Canali notifica di RenteRia: ogni tipo non riconosciuto cade in "sistema". */
public final class RpNotify {
    private RpNotify() {}

    /** {id-canale, nome visibile nelle impostazioni di sistema, descrizione}. */
    public static final String[][] CHANNELS = {
        {"messaggi",  "Messaggi privati",      "Quando un amico ti scrive in privato"},
        {"amici",     "Richieste di amicizia", "Nuove richieste e amicizie accettate"},
        {"menzioni",  "Menzioni",              "Quando qualcuno ti nomina in chat o ti cita"},
        {"eventi",    "Eventi di gioco",       "Turni di lavoro, stipendio, arresti, eventi in hotel"},
        {"annunci",   "Annunci RenteRia",        "Novità e avvisi importanti dell'hotel"},
        {"sistema",   "Sistema",               "Aggiornamenti dell'app e notifiche di prova"},
    };

    /** Crea i canali (idempotente: Android ignora la ri-creazione). */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from Android O; below it NotificationCompat ignores the channel id,
        // so nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (String[] c : CHANNELS) {
            // "annunci" and "sistema" get default importance; the other four channels get high
            // importance.
            int importance = (c[0].equals("annunci") || c[0].equals("sistema"))
                    ? NotificationManager.IMPORTANCE_DEFAULT
                    : NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel ch = new NotificationChannel(c[0], c[1], importance);
            ch.setDescription(c[2]);
            nm.createNotificationChannel(ch);
        }
    }

    /** Tipo-server/categoria -> canale (default "sistema": mai notifiche orfane). */
    public static String channelFor(String category) {
        if (category != null) {
            // The match is exact and case-sensitive, so "Messaggi" or "chat" both fall through to
            // "sistema".
            for (String[] c : CHANNELS) if (c[0].equals(category)) return c[0];
        }
        return "sistema";
    }

    /** Costruisce e mostra la notifica.
     *  category = canale; url opzionale -> extra rp_open_url. */
    public static void show(Context ctx, String category, String title, String body, String url) {
        ensureChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.isEmpty()) open.putExtra("rp_open_url", url);
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT makes a matching
        // PendingIntent take the newest extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code is the low 16 bits of the clock, so it repeats every 65536 ms. Posts
        // that share a code get the same PendingIntent, which then carries the latest url.
        PendingIntent pi = PendingIntent.getActivity(ctx,
                (int) (System.currentTimeMillis() & 0xFFFF), open, flags);

        // A null or empty title becomes "RenteRia".
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelFor(category))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title != null && !title.isEmpty() ? title : "RenteRia")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);
        try {
            // The id is nanoTime masked to a non-negative int, so posts normally get distinct ids
            // and stack instead of replacing one another.
            NotificationManagerCompat.from(ctx).notify(
                    (int) (System.nanoTime() & 0x7FFFFFFF), b.build());
        } catch (SecurityException ignored) {
            // permesso notifiche negato
        }
    }
}
