/*
 * Builds FCM RemoteMessages from key/value pairs and hands them straight to
 * RpPushService.onMessageReceived. It then reads what NotificationManager holds. The profile
 * written to renteria_session decides whether a message is shown. Without a stored secret it is
 * dropped, and a user_id in the message must match the stored one.
 */
package it.renteria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I messaggi push che il sistema consegna a RpPushService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final RpPushService push = Robolectric.buildService(RpPushService.class).create().get();

    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("renteria@fcm.googleapis.com");
        // The arguments are read as key/value pairs, so an odd count would run past the end of the
        // array.
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    private static List<Notification> shown() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void profile(String userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("renteria_session", 0).edit()
                .putString("secret", "s").putString("user_id", userId).commit();
    }

    @Test
    public void messageGoesToTheChannelOfItsTypeAndItsTapOpensTheUrl() {
        profile("7");
        push.onMessageReceived(message("type", "amici", "title", "Nuovo amico", "body", "Anna ti ha aggiunto",
                "user_id", "7", "url", "/game/play"));
        // An unknown type with no title falls back to the "sistema" channel with the title
        // RenteRia.
        push.onMessageReceived(message("type", "boh", "body", "?"));
        Map<String, Notification> byChannel = new HashMap<>();
        // Keyed by channel, so a size of 2 means the two messages landed on two different
        // channels.
        for (Notification n : shown()) byChannel.put(n.getChannelId(), n);
        Notification n = byChannel.get("amici");
        assertEquals("Nuovo amico", n.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent carries the message's url as rp_open_url, the extra that MainActivity
        // loads on open.
        assertEquals("/game/play", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("rp_open_url"));
        assertEquals("RenteRia", byChannel.get("sistema").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, byChannel.size());
    }

    @Test
    public void messageIsDroppedWithoutAProfileOrForAnotherAccount() {
        // Dropped because no profile is stored yet.
        push.onMessageReceived(message("type", "messaggi", "body", "ciao"));
        profile("7");
        // Dropped because it is meant for user 8 while the stored profile is user 7.
        push.onMessageReceived(message("type", "messaggi", "body", "ciao", "user_id", "8"));
        assertTrue(shown().isEmpty());
    }
}
