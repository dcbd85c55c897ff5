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
        // mBroadcaster is set only here; both callbacks below use it without a null check.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.G1());

        // Forward notification messages to the app as a local broadcast
        if (remoteMessage.H1() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.H1().a());


            Intent intent = new Intent("MultiplayerMessage");
            intent.putExtra("title", remoteMessage.H1().c());
            intent.putExtra("body", remoteMessage.H1().a());
            // This extra is null when the F1() map has no "match" key.
            intent.putExtra("match", remoteMessage.F1().get("match"));

            mBroadcaster.d(intent);


        }

    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG,"Refreshed token: " + s);

        // Token changes go out under their own action, NewToken, separate from match messages.
        Intent intent = new Intent("NewToken");
        intent.putExtra("token", s);
        mBroadcaster.d(intent);

    }
}
