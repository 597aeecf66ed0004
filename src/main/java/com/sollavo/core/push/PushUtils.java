package com.sollavo.core.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the id of the last push message handled, so a repeated message is dropped.
 */
public class PushUtils {
    private static final String PREFERENCES = "push";
    private static final String LAST_MESSAGE_ID_KEY = "last_message_id";

    public static String getLastMessageId(Context context) {
        // Gives "" until the first message has been handled.
        return preferences(context).getString(LAST_MESSAGE_ID_KEY, "");
    }

    public static void setLastMessageId(Context context, String msgId) {
        // apply writes to disk later, but a read made right after already sees the new id.
        preferences(context).edit().putString(LAST_MESSAGE_ID_KEY, msgId).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
