package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this client's push token with the server; firebase tells a Firebase token from an
 * older GCM one.
 */
public class PushRegistrationRequest extends ModelRequest {
    private final String token;
    private final boolean firebase;

    public PushRegistrationRequest(String token, boolean firebase) {
        this.token = token;
        this.firebase = firebase;
    }

    @Override
    protected String getPath() {
        return "push/register";
    }

    @Override
    protected JSONObject getBody() throws JSONException {
        // The answer's content is not parsed, so a handler gets only success with a null model, or
        // failure.
        return new JSONObject().put("token", token).put("firebase", firebase);
    }

    @Override
    protected Model parseModel(JSONObject json) {
        return null;
    }
}
