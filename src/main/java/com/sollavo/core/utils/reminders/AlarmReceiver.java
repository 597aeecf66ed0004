/*
 * Receives alarm broadcasts and branches on the reminder flag. Reminder alarms, which carry the
 * flag set by AlarmManagerWrapper, post a notification that opens SplashActivity. Other alarms
 * take a wake lock and open AlarmActivity. On Android O and later, the notification channel is
 * created before posting, and it supplies the sound.
 */
package com.sollavo.core.utils.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.WakeLocker;
import com.bralevio.v2.rc.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("AlarmWakeUpManager", "AlarmReceiver.onReceive has been called");

        // The default is false, so an intent without this extra is treated as a wake-up alarm.
        boolean reminder = intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false);
        if (!reminder) {
            Log.e("AlarmReseiver", "now should launch the alarm activity");
            // The wake lock is taken before starting the activity, so the device stays awake while
            // it opens.
            WakeLocker.getInstance().acquire(context);
            Intent alarmActivity = new Intent(context, AlarmActivity.class);
            // Starting an activity from a receiver's Context requires FLAG_ACTIVITY_NEW_TASK.
            alarmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(alarmActivity);
        }else {

            String title = intent.getStringExtra(AlarmIntent.TITLE_KEY);
            String message = intent.getStringExtra(AlarmIntent.MESSAGE_KEY);

            // A missing title or message is formatted as the text "null".
            Logger.logD(String.format("Alarm received title [%s] message [%s]", title, message));

            Intent notificationIntent = new Intent(context, SplashActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pIntent = PendingIntent.getActivity(context,
                    0, notificationIntent, 0);

            // On O and later, the channel must exist before a notification using CHANNEL_ID is
            // posted. Recreating an existing channel does not change its sound or importance.
            initChannels(context);

            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            // Below O, the sound is set on each notification; on O and later it comes from the
            // channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notifyBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            Notification notice = notifyBuilder.build();
            NotificationManager notificationManager =
                    (NotificationManager)
                            context.getSystemService(
                                    Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Notification id 0 is used every time, so a new reminder replaces the one
                // currently shown.
                notificationManager.notify(0, notice);
            }
        }
    }

    private static final String CHANNEL_ID = "reminder_channel";
    public void initChannels(Context context) {
        // Notification channels exist only from Android O, so earlier versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Alarm notification",
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription("Displays, when alarm appears");

        // Marks the channel sound as a sonification with notification-ringtone usage, which the
        // system uses for audio routing and volume.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channel.setSound(alarmSound, audioAttributes);
        notificationManager.createNotificationChannel(channel);
    }
}
