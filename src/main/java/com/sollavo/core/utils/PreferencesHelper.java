package com.sollavo.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Named SharedPreferences files of the app, and string lists stored in them as JSON arrays.
 */
public class PreferencesHelper {

    public static SharedPreferences getPreferences(String name) {
        return SollavoApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return the list stored under key, or null when there is none
     */
    public static ArrayList<String> getStringArrayPref(SharedPreferences prefs, String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        ArrayList<String> values = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.logE("PreferencesHelper: bad list " + key, e);
        }
        return values;
    }

    public static void setStringArrayPref(SharedPreferences prefs, String key, ArrayList<String> values) {
        prefs.edit().putString(key, new JSONArray(values).toString()).apply();
    }
}
