/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * reads the title and body only from messages that carry a notification payload and passes them to
 * showNotification. showNotification builds a tap action that opens MainActivity, registers the
 * "push" channel on Android 8.0 and later, and posts the notification. A message with no
 * notification payload produces nothing here.
 */
package net.welrato.cjroic.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.welrato.cjroic.MainActivity;
import net.welrato.cjroic.R;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Every call posts under notification ID 0, so a new message replaces the one still shown
     * instead of stacking beside it.
     */
    private void showNotification(String title, String message) {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP makes a tap reuse an existing MainActivity in the task by closing the
        // activities above it, instead of starting another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 일회용 PendingIntents 는 한번만 사용된 후 자동적으로 취소된다.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String CHANNEL_ID = "push";

        // Channels exist only from API 26, and the builder below names this channel ID on every
        // version. Calling createNotificationChannel again with the same ID on each message does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_NAME = "일반 알림";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("일반 알림입니다.");
            channel.setShowBadge(true);

            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder.setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part, so they are dropped here without any
        // notification.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            showNotification(title, body);
        }
    }
}
