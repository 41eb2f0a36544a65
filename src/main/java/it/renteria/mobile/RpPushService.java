package it.renteria.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Ricezione push FCM.
 *  Payload data: { title, body, type, url, user_id }
 *  - type     = canale Android (vedi RpNotify.CHANNELS)
 *  - url      = pagina da aprire al tap
 *  - user_id  = destinatario; scartiamo push di altri account */
public class RpPushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Runs on its own thread, so onNewToken returns without waiting for the update.
        new Thread(() -> AppSession.updatePushToken(getApplicationContext(), token),
                "rp-push-token").start();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // senza profilo salvato non mostriamo niente
        if (!AppSession.hasProfile(this)) return;
        Map<String, String> d = msg.getData();
        String title = d.get("title");
        String body = d.get("body");
        // Data fields win; the notification block only fills a title or body that is missing.
        if (msg.getNotification() != null) {   // payload ibrido: fallback
            if (title == null) title = msg.getNotification().getTitle();
            if (body == null) body = msg.getNotification().getBody();
        }
        String target = d.get("user_id");
        String me = getSharedPreferences("renteria_session", MODE_PRIVATE).getString("user_id", null);
        // Drops the push only when both ids are present and differ; if either is missing, the push
        // is shown.
        if (target != null && me != null && !target.equals(me)) return;  // altro account
        // A missing body becomes ""; a missing title falls back to "RenteRia" in RpNotify.
        RpNotify.show(this, d.get("type"), title, body == null ? "" : body, d.get("url"));
    }
}
