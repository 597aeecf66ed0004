/*
 * Turns a GCM data message into one system notification, or only records it when the app is busy.
 * Work queued through enqueueWork reaches onHandleWork, which passes regular messages to
 * handlePush to pick the JSON text. handleContent parses it and drops a msgID equal to the one
 * last stored through PushUtils. It then either records the push or builds a notification whose
 * tap opens the app with generateDeepObject's parameters, or the store page when the payload flags
 * an update.
 */
package com.sollavo.core.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.v2.activities.SplashActivity;
import com.bralevio.v2.rc.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends JobIntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    /**
     * The notification ID is fixed, so each new push replaces the one still shown instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * This channel ID is shared with the Firebase service, so both post to one channel on Android
     * O and later.
     */
    private static final String CHANNEL_ID = "push_notification_channel";

    /**
     * A true value under this JSON key sends the notification tap to the store listing instead of
     * the app.
     */
    private static final String UPDATE_APP_KEY = "new_version_available";

    //unique id for enquing work
    static final int JOB_ID = 1000;

    /**
     * JobIntentService needs the same job ID for every enqueue of one service class, hence the
     * constant.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, JOB_ID, work);
    }

    public GcmIntentService() {

    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onHandleIntent. Intent argument is null. Can't continue.");
            return;
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.d(TAG, "Message type received: " + messageType);
        // A missing or empty extras bundle is dropped. Only regular messages go on, so
        // deleted-message or send-error types never reach handlePush.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handlePush(extras);
            }
        }
    }

    private void handlePush(Bundle extras) {
        Log.d(TAG, "Received bundle: " + extras.toString());
        String content = extras.getString("message");
        // Falls back to "default" when "message" is missing or empty. If both are empty, nothing
        // is shown or recorded.
        if (TextUtils.isEmpty(content)) {
            content = extras.getString("default");
        }

        if (!TextUtils.isEmpty(content)) {
            handleContent(content);
        }

    }

    /**
     * Returns true when the app is in the foreground or playback is running. The caller then
     * records the push instead of showing it.
     */
    private boolean shouldnotShowNotification(Context context) {
        boolean isPlaying = PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying();
        boolean inForeground = GcmRegisterUtils.checkAppInForeground(context);
        Log.d(TAG, "isPlaying = " + isPlaying + ". Is app in foreground  - " + inForeground);
        return inForeground || isPlaying;
    }

    private void handleContent(String content) {
        try {
            ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            // Goes ahead when features are not loaded yet or push is enabled. Only loaded features
            // with push turned off block the message.
            if (clientFeatures != null && clientFeatures.isPushEnabled() || clientFeatures == null) {
                Log.d(TAG, "enabled= true");

                try {
                    JSONObject contentJson = new JSONObject(content);
                    String msgID = contentJson.optString("msgID");
                    String topicID = contentJson.optString("topicID");
                    String title = contentJson.optString("title");
                    String text = contentJson.optString("text");
                    boolean updateAvailable = contentJson.optBoolean(UPDATE_APP_KEY, false);
                    JSONObject openJson = generateDeepObject(contentJson);

                    String lastMsgID = PushUtils.getLastMessageId(GcmIntentService.this);
                    // A msgID equal to the stored one counts as a repeat and is only logged, so a
                    // message delivered twice shows once.
                    if (!lastMsgID.equals(msgID)) {
                        // An ignored message is only recorded; otherwise the notification shows.
                        if (shouldnotShowNotification(this)) {
                            Log.d(TAG, "GCM message ignored");
                            RecordEventRequest request = RecordEventRequest.newPushIdRequest(msgID, 1);
                            // Called without a response handler, so the outcome of the record is
                            // not seen here.
                            request.send();
                        } else {
                            showPushNotification(title, text, openJson, updateAvailable);
                        }
                        // Stored only after the message is shown or recorded as ignored, so a
                        // failure above leaves the previous ID in place.
                        PushUtils.setLastMessageId(GcmIntentService.this, msgID);

                    } else {
                        Log.d(TAG, "Message repeat of: " + lastMsgID);
                    }

                } catch (Exception ex) {
                    // Invalid JSON or any failure while showing is logged and swallowed, so the
                    // job still finishes normally.
                    Log.d(TAG, "EX: " + ex);
                }
                // On this stage if user is null we should not display push  notification
            } else {
                Log.d(TAG, "enabled=" + (clientFeatures != null && clientFeatures.isPushEnabled()));
                Log.d(TAG, "User is null");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the deep-link keys into a new object. "page" and "station" are always written,
     * as empty strings when absent, because optString returns "" for missing keys. The other four
     * keys appear only when non-empty. For example, {"page":"show","showid":"42"} gives
     * {"page":"show","station":"","showid":"42"}.
     */
    private JSONObject generateDeepObject(JSONObject contentJson) throws JSONException {
        String page = contentJson.optString("page");
        String link = contentJson.optString("link");
        String clickUrl = contentJson.optString("clickurl");
        String showId = contentJson.optString("showid");
        String station = contentJson.optString("station");
        String source = contentJson.optString("source");

        JSONObject openJson = new JSONObject();
        openJson.put("page", page);
        openJson.put("station", station);
        if (!TextUtils.isEmpty(link)) {
            openJson.put("link", link);
        }
        if (!TextUtils.isEmpty(clickUrl)) {
            openJson.put("clickurl", clickUrl);
        }
        if (!TextUtils.isEmpty(showId)) {
            openJson.put("showid", showId);
        }
        if (!TextUtils.isEmpty(source)) {
            openJson.put("source", source);
        }
        return openJson;
    }

    public void showPushNotification(String title, String bigText, JSONObject openJson, boolean updateAvailable) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = createPushNotification(title, bigText, openJson, updateAvailable);
        // If the system returns no NotificationManager, the notification is silently not posted.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, n);
        }
    }


    public Notification createPushNotification(String title, String msg, JSONObject openJson, boolean updateAvailable) {
        // Prefers the package's launcher intent and falls back to SplashActivity when none is
        // registered. CLEAR_TOP finishes any activities above the target in its task.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent(this, SplashActivity.class);
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only this launch intent carries the deep-link JSON; the store intent used for updates
        // does not.
        launchIntent.putExtra("com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS", openJson.toString());
        PendingIntent pIntentOpenApp = null;
        // Request code 0 with FLAG_UPDATE_CURRENT makes a matching earlier PendingIntent take the
        // new extras, which fits the single fixed notification ID.
        if (!updateAvailable) {
            pIntentOpenApp = PendingIntent.getActivity(this,
                    0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntentOpenApp = PendingIntent.getActivity(this,
                    0, openAppRating(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Runs on every notification; creating a channel again with the same ID is allowed.
        initChannels(this);

        final NotificationCompat.Builder notificationBuilder;
        // Before Android O the builder takes no channel ID, matching initChannels, which returns
        // early there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }

        // BigTextStyle repeats the message so long text can expand. Auto-cancel removes the
        // notification once it is tapped.
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pIntentOpenApp);

        return notificationBuilder.build();
    }

    /**
     * Builds a view intent for this package's store listing. When a resolver of the market URI
     * belongs to the Play Store package, the intent is pinned to that activity. Otherwise a plain
     * web URL intent replaces it, with no flags added.
     */
    private Intent openAppRating() {
        String appId = getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateIntent, 0);
        // Stops at the first matching resolver. An empty query result goes straight to the web
        // fallback.
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + appId));
        }
        return rateIntent;
    }

    /**
     * Channels do not exist below Android O. The name and description are what the user sees in
     * the app's notification settings.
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
