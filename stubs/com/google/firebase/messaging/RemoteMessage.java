// Stand-in for Firebase Cloud Messaging's RemoteMessage: G1() the sender, H1() the notification, F1() the data map.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String from, Notification notification, Map<String, String> data) {
        this.from = from;
        this.notification = notification;
        this.data = data;
    }

    public String G1() {
        return from;
    }

    public Notification H1() {
        return notification;
    }

    public Map<String, String> F1() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** The body. */
        public String a() {
            return body;
        }

        /** The title. */
        public String c() {
            return title;
        }
    }
}
