/*
 * Keeps the server-assigned client id from the JSON and makes it the model's identity, so two
 * clients are equal when their ids match and are not empty.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This installation as the server registered it.
 */
public class ClientModel extends Model {
    private static final String CLIENT_ID = "clientID";

    private String clientId;

    public static final Parcelable.Creator<ClientModel> CREATOR = new Parcelable.Creator<ClientModel>() {
        @Override
        public ClientModel createFromParcel(Parcel source) {
            return new ClientModel(source);
        }

        @Override
        public ClientModel[] newArray(int size) {
            return new ClientModel[size];
        }
    };

    public ClientModel(JSONObject json) throws JSONException {
        super(json);
    }

    private ClientModel(Parcel in) {
        super(in);
    }

    @Override
    protected String generateIdentifier() {
        // A missing clientID gives an empty string, and then Model.equals matches the model only
        // to itself while hashCode falls back to the identity hash.
        return clientId;
    }

    @Override
    public void setJSONObject(JSONObject clientJSONObject) throws JSONException {
        super.setJSONObject(clientJSONObject);
        clientId = clientJSONObject.optString(CLIENT_ID);
    }

    public String getClientId() {
        return clientId;
    }
}
