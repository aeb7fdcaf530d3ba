/*
 * Turns a broadcast, typically an alarm firing, into a short toast and a status-bar notification
 * built from the intent's "alarm_message" and optional "sound_url" extras. The notification always
 * uses the same ID, so a later alarm replaces an earlier one instead of stacking beside it.
 */
package com.lanlalix.ecrumb.app.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.classes.Constants;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("alarm_message");
            String soundurl = bundle.getString("sound_url");

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping the notification starts whatever activity handles this action string; the
            // new-task flag is needed because a receiver's context has no activity task to launch
            // into.
            Intent intent2 = new Intent(
                    "com.lanlalix.ecrumb.app.rideEndWarningNotification");
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent2, 0);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setContentIntent(contentIntent);

            // A supplied sound URI replaces the default tone, so only vibration and lights are
            // left as defaults; without one, the default sound is added too.
            if (soundurl != null) {
                builder.setSound(Uri.parse(soundurl));
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }

            final Notification n = builder.build();

            notificationManager.notify(Constants.RideEndWarningNotificationID, n);

        } catch (Exception e) {
            // Any failure lands here and still shows a toast, for example an intent with no
            // extras, which makes the bundle null.
            Toast.makeText(context,
                    "There was an error somewhere, but we still received an alarm",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();

        }
    }
}
