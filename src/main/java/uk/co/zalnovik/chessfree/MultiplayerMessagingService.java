/*
 * Receives Firebase Cloud Messaging callbacks and passes them on inside the app as local
 * broadcasts. A notification message becomes a "MultiplayerMessage" broadcast that carries the
 * title, the body and the "match" data value, and a token refresh becomes a "NewToken" broadcast.
 * Both callbacks send through the broadcaster that onCreate obtains, so onCreate has to run before
 * either of them.
 */
package uk.co.zalnovik.chessfree;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public  class MultiplayerMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MultiplayerMessaging";


    private Handler mActivityHandler = null;


    public void setActivityHandler(Handler handler)
    {
        mActivityHandler = handler;
    }

    private LocalBroadcastManager mBroadcaster;

    @Override
    public void onCreate() {
        // Both callbacks send through this broadcaster; if it were not set, their sendBroadcast
        // calls would fail on a null field.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Forward notification messages to the app as a local broadcast
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());


            // Receivers must register for this exact action string and read the extras by the keys
            // "title", "body" and "match".
            Intent intent = new Intent("MultiplayerMessage");
            intent.putExtra("title", remoteMessage.getNotification().getTitle());
            intent.putExtra("body", remoteMessage.getNotification().getBody());
            // This extra is null when the getData() map has no "match" key.
            intent.putExtra("match", remoteMessage.getData().get("match"));

            mBroadcaster.sendBroadcast(intent);


        }

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG,"Refreshed token: " + token);

        Intent intent = new Intent("NewToken");
        intent.putExtra("token", token);
        mBroadcaster.sendBroadcast(intent);

    }
}
