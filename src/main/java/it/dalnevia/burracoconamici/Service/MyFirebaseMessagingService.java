/*
 * Shows Firebase Cloud Messaging pushes as local notifications. onMessageReceived logs the sender
 * and, only when the message has a notification payload with a non-empty body, passes that body to
 * showNotification. showNotification builds the notification, creates its channel on Android O and
 * later, and posts it.
 */
package it.dalnevia.burracoconamici.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import utils.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.dalnevia.burracoconamici.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    private void showNotification( String messageBody){
        Uri sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id here must match the channel created below. Before O the channel id is
        // ignored and the sound set on the builder is used.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,  "fcm_default_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Braritec con Amici")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(sound);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Channels exist from API 26. Creating a channel whose id already exists does not add
        // another one, so repeating this on each message reuses the same channel.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel( "fcm_default_channel",
                      "Notifiche da Braritec con Amici",
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel( channel);
        }

        // Because the id is fixed, each new message replaces the previous notification if it is
        // still shown.
        mNotificationManager.notify(3011, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

        Logger.log( "Messaggio da: "+remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody().length() >0 ) {

            Logger.log( "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Only the body is forwarded; the title shown is always the fixed one set in
            // showNotification.
            showNotification( remoteMessage.getNotification().getBody() );
        }

    }// ..onMessageReceived

}
