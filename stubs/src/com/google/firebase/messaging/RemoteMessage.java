/*
 * Stand-in (stubs/) of the push service's RemoteMessage (no longer served): one delivered push,
 * with an optional notification part (title, body) and its data. Whoever delivers a push makes one
 * and hands it to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Notification notification;
    private final Map<String, String> data;

    /**
     * A null title and body make a data-only message (no notification part).
     */
    public RemoteMessage(String title, String body, Map<String, String> data) {
        notification = title == null && body == null ? null : new Notification(title, body);
        this.data = Collections.unmodifiableMap(data != null ? new HashMap<>(data) : new HashMap<String, String>());
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Title and body only; Firebase's Notification also has icon, channel, image and more.
     */
    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
