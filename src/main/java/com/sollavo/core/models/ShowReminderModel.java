/*
 * Holds a show the user set a reminder for, with every field, getter, tense rule and identifier of
 * ShowModel. Its own CREATOR makes a parcelled reminder come back as a ShowReminderModel rather
 * than a plain ShowModel.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show the user asked to be reminded of, saved with the show's own JSON.
 */
public class ShowReminderModel extends ShowModel {

    public static final Parcelable.Creator<ShowReminderModel> CREATOR = new Parcelable.Creator<ShowReminderModel>() {
        @Override
        public ShowReminderModel createFromParcel(Parcel source) {
            return new ShowReminderModel(source);
        }

        @Override
        public ShowReminderModel[] newArray(int size) {
            return new ShowReminderModel[size];
        }
    };

    public ShowReminderModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ShowReminderModel(Parcel in) {
        super(in);
    }
}
