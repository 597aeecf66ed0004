/*
 * Sends each refreshed Firebase registration token to the app's server. onTokenRefresh reads the
 * current token from FirebaseInstanceId and hands it to sendRegistrationToServer. That method
 * posts it in a PushRegistrationRequest, passing true as the second argument. The response handler
 * only logs success or failure, so a failed send is not retried here.
 */
package com.sollavo.core.push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PushRegistrationRequest;

public class SollavoFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static String TAG = "FirebaseInstance";

    @Override
    public void onTokenRefresh() {
        // The token is read fresh from the instance rather than passed in by the callback.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        PushRegistrationRequest tokenSender = new PushRegistrationRequest(token, true);
        tokenSender.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model response) {
                Log.e(TAG, "Firebase registration token successfully sent to server");
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Log.e(TAG, "Firebase registration token failed sent to server");
            }
        });
    }
}
