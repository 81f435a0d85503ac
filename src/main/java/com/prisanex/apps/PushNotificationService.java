/*
 * Turns each incoming GCM push message into a system notification that opens the Wallper activity
 * when tapped, with onMessageReceived handing the payload text to sendNotification.
 */
package com.prisanex.apps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class PushNotificationService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A payload without a "message" key yields null here.
        String message = data.getString("message");
        Log.i("GCM", "GCM Received: " + message);
        sendNotification("GCM Received: ", message);
    }

    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, Wallper.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and CLEAR_TOP removes activities
        // stacked above an existing Wallper.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo_wallper)
                .setContentTitle("Wallper")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification.
        notificationManager.notify(0, notificationBuilder.build());
        Log.v("notification message", messageBody);
    }
}
