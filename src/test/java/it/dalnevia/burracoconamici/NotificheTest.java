/*
 * Checks how the messaging service turns an incoming push message into a status-bar notification.
 * It starts the service under Robolectric with the same action intent the host uses, then inspects
 * the shadow notification manager. Each delivery runs the service through create, start and
 * destroy, so within a test only the posted notifications carry over from one delivery to the
 * next.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import it.dalnevia.burracoconamici.Service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificheTest {

    /** Consegna un messaggio come l'host del servizio: lo avvia con l'intent dell'evento. */
    private static void consegna(String corpo) {
        // The body goes in the "gcm.n.body" extra. The first test expects that text back as the
        // notification text, and leaving the extra out models a message with no text.
        Intent messaggio = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/tutti");
        if (corpo != null) {
            messaggio.putExtra("gcm.n.body", corpo);
        }
        // The service is destroyed before any assertion runs, so a test sees only what the service
        // left in the notification manager.
        Robolectric.buildService(MyFirebaseMessagingService.class, messaggio).create().startCommand(0, 1).destroy();
    }

    private static ShadowNotificationManager notifiche() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void unMessaggioConTestoMostraUnaNotifica() {
        consegna("Nuova versione disponibile");
        assertEquals(1, notifiche().size());
        Notification notifica = notifiche().getAllNotifications().get(0);
        assertEquals("fcm_default_channel", notifica.getChannelId());
        // The channel has to exist in the manager as well, not just be named on the notification.
        assertNotNull(((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("fcm_default_channel"));
        assertEquals("Braritec con Amici", notifica.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nuova versione disponibile", notifica.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void laNuovaSostituisceLUltimaESenzaTestoNessuna() {
        // A null body and an empty body both post nothing, so the count is still zero after these
        // two deliveries.
        consegna(null);
        consegna("");
        assertEquals(0, notifiche().size());
        consegna("Primo");
        consegna("Secondo");
        // Two texts still leave one notification, showing the second, so each post replaces the
        // last one. The final delivery with no text neither adds a notification nor clears it.
        consegna(null);
        assertEquals(1, notifiche().size());
        assertEquals("Secondo", notifiche().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
