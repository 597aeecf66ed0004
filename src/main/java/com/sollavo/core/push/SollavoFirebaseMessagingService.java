/*
 * Shows Firebase messages as a notification that opens SplashActivity with deep-link parameters.
 * onMessageReceived takes the title and body from the notification part and passes them with the
 * data map to sendNotification. A data "message" goes to handleContent, which parses it, requires
 * loaded features with push enabled and drops a msgID equal to the last one stored. Otherwise the
 * title, body, "page" and "link" are used directly. Both routes end in configureNotificationParams
 * and then showPushNotification.
 */
package com.sollavo.core.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.activities.SplashActivity;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows Firebase messages as notifications; a data message's "message" field holds the push
 * content, handled as GCM's is.
 */
public class SollavoFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FirebaseMessaging";
    /**
     * Shared with GcmIntentService, so both services create and post to one channel.
     */
    private static final String CHANNEL_ID = "push_notification_channel";

    public SollavoFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            // Body and title stay null when the message has no notification part.
            String notificationBodyNative = null;
            if (remoteMessage.getNotification() != null) {
                notificationBodyNative = remoteMessage.getNotification().getBody();
            }

            String titleNative = null;
            if (remoteMessage.getNotification() != null) {
                titleNative = remoteMessage.getNotification().getTitle();
            }

            sendNotification(notificationBodyNative, titleNative, remoteMessage.getData());

        } else Log.e(TAG, "onMessageReceived. RemoteMessage came as null");
    }

    private void sendNotification(String body, String title, Map<String, String> data) {
        // A missing title falls back to the app name and a missing body to an empty string, so
        // data-only messages still show a title.
        if (title == null) {
            title = getResources().getString(R.string.app_name);
        }

        if (body == null) {
            body = "";
        }

        String message = data.get("message");
        // Messages without a "message" key are displayed using the page and link data fields.
        if (message == null) {
            // As on the GCM path, client features loaded with push off block the message.
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            if (clientFeatures != null && !clientFeatures.isPushEnabled()) {
                Log.d(TAG, "enabled=false");
                return;
            }
            String page = data.get("page");
            String link = data.get("link");
            configureNotificationParams(page, link, title, body);
        } else {
            handleContent(message);
        }
    }

    private void handleContent(String content) {
        try {
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            // Stricter than the data-field route: features not loaded yet also block the message
            // here, as does push being off.
            if (clientFeatures != null && clientFeatures.isPushEnabled()) {

                Log.d(TAG, "enabled=" + (clientFeatures.isPushEnabled()));

                try {
                    JSONObject contentJson = new JSONObject(content);
                    String msgID = contentJson.optString("msgID");
                    String topicID = contentJson.optString("topicID");
                    String title = contentJson.optString("title");
                    String text = contentJson.optString("text");
                    String page = contentJson.optString("page");
                    String link = contentJson.optString("link");

                    String lastMsgID = PushUtils.getLastMessageId(SollavoFirebaseMessagingService.this);
                    // This route has no foreground or playback check, so every new msgID is shown.
                    // A repeated msgID is only logged.
                    if (!lastMsgID.equals(msgID)) {
                        configureNotificationParams(page, link, title, text);

                        // Stored after display, so a failure while building the notification
                        // leaves the old ID, and a redelivery can still show.
                        PushUtils.setLastMessageId(SollavoFirebaseMessagingService.this, msgID);

                    } else {
                        Log.d(TAG, "Message repeat of: " + lastMsgID);
                    }

                } catch (Exception ex) {
                    // Invalid JSON or any other error is logged, and the message is dropped.
                    Log.d(TAG, "EX: " + ex);
                }

            } else {
                Log.d(TAG, "enabled=" + (clientFeatures != null && clientFeatures.isPushEnabled()));
                Log.d(TAG, "User is null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one SplashActivity intent in a single-item list, so showPushNotification always takes
     * its single-intent branch from here.
     */
    private void configureNotificationParams(String page, String link, String title, String text) {
        List<Intent> intentList = new ArrayList<>();
        Intent intent = new Intent(this, SplashActivity.class);
        JSONObject openJson = new JSONObject();
        try {
            // The content route passes "" for missing keys, while the data route may pass null.
            // JSONObject.put with a null value removes the key, so "page" is then absent.
            openJson.put("page", page);
            if (link != null && !TextUtils.isEmpty(link)) {
                openJson.put("link", link);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS", openJson.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentList.add(intent);

        showPushNotification(intent, intentList, title, text);
    }

    public void showPushNotification(Intent launchIntent, List<Intent> backStack, String title, String contentText) {
        PendingIntent pIntentOpenApp = null;
        // A single intent uses getActivity. A longer list becomes a stack through getActivities,
        // with the last intent shown and the earlier ones behind it.
        if (backStack.size() == 1) {
            pIntentOpenApp = PendingIntent.getActivity(this,
                    0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent[] intents = new Intent[backStack.size()];
            for (int i = 0; i < backStack.size(); i++) {
                intents[i] = backStack.get(i);
            }
            pIntentOpenApp = PendingIntent.getActivities(this,
                    0, intents, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        initChannels(SollavoFirebaseMessagingService.this);

        NotificationCompat.Builder notificationBuilder = null;
        // A channel ID is passed only from Android O on, matching the early return in
        // initChannels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            notificationBuilder = new NotificationCompat.Builder(this);
        else
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);


        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentIntent(pIntentOpenApp);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification ID 0 is fixed, so each Firebase push replaces the previous one. The GCM
        // service uses 1, so one notification from each can show at once.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Same channel setup as GcmIntentService; creating it again with the same ID is allowed.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Push messages notification",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notification displays, when push comes");
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
