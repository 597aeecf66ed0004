/*
 * Builds the broadcast Intent aimed at AlarmReceiver, with a JSON string and a time string as
 * extras. It overrides `filterEquals` so that two intents match only when both are AlarmIntents
 * and both extras are equal. Title, message and other extras are not compared.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmIntent extends Intent {

    public static final String ALARM_TIME_KEY = "REMINDER_TIME_KEY";
    public static final String ALARM_JSON_KEY = "REMINDER_JSON_KEY";
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    public static final String IDENTIFIER_KEY = "IDENTIFER_KEY";

    public AlarmIntent(Context context,
                       String jsonString, String time){
        super(context, AlarmReceiver.class);
        putExtra(ALARM_JSON_KEY, jsonString);
        putExtra(ALARM_TIME_KEY, time);
    }

    @Override
    public boolean filterEquals(Intent other){
        Log.d("BJ","into filterEquals");
        boolean isEqual = false;
        // A plain Intent, or any other subclass, never matches an AlarmIntent.
        if(other.getClass() == getClass()){
            String otherModelJson = other.getStringExtra(ALARM_JSON_KEY);
            String otherTimeString = other.getStringExtra(ALARM_TIME_KEY);

            String thisModelJson = getStringExtra(ALARM_JSON_KEY);
            String thisTimeString = getStringExtra(ALARM_TIME_KEY);

            // Any missing extra makes the intents unequal, even when the same extra is missing on
            // both sides.
            isEqual =
                    thisModelJson != null &&
                            otherModelJson != null &&
                            thisTimeString != null &&
                            otherTimeString != null &&
                            thisModelJson.equals(otherModelJson) &&
                            thisTimeString.equals(otherTimeString);
        }
        Log.d("BJ","filterEquals isEqual="+isEqual);
        return isEqual;
    }
}
