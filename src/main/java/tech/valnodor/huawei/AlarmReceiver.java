/*
 * When the broadcast arrives, posts a notification whose tap opens ZeroActivity with
 * EXTRA_SHOULD_FREE_LESSON set to true, placed on top of that activity's declared parent stack. On
 * Android O and newer it first registers a high-importance channel and builds against it, because
 * notifications there must name a channel. Older versions use the builder without a channel. The
 * notification dismisses itself when tapped.
 */
package tech.valnodor.huawei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Broadcast Receiver to handle alarms
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "123412534235647";
    /**
     * Intent extra key that ZeroActivity can read; this receiver always sets it to true.
     */
    public static final String EXTRA_SHOULD_FREE_LESSON = "extra_should_free_lesson";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent resultIntent = new Intent(context, ZeroActivity.class);
        resultIntent.putExtra(EXTRA_SHOULD_FREE_LESSON, true);
        // The task stack gives ZeroActivity its manifest-declared parents, so Back from it goes up
        // through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ZeroActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 1005 identifies this pending intent; FLAG_UPDATE_CURRENT makes a repeat
        // alarm reuse the existing one and replace its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        1005,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My channel", importance);
            notificationChannel.setDescription("Lumenart channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            // Re-creating a channel with an existing id does not duplicate it, so running this on
            // every alarm is harmless.
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        }else{
            mBuilder = new NotificationCompat.Builder(context);
        }
        Notification notification = mBuilder
                .setContentTitle(context.getResources().getString(R.string.test_free_lesson))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .build();
        // The id is fixed at 0, so each alarm replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, notification);
    }
}
