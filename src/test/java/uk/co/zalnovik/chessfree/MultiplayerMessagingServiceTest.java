/*
 * Robolectric tests of MultiplayerMessagingService, which turns incoming push messages and new
 * tokens into local broadcasts. setUp registers a receiver for the MultiplayerMessage and NewToken
 * actions that records every intent it gets. Each test hands the service a RemoteMessage built
 * from a Bundle, then idles the main looper so queued broadcasts reach the list before it is
 * checked. A message with a notification part must become one MultiplayerMessage carrying title,
 * body and data, a data-only message must produce nothing, and a new token must become a NewToken
 * broadcast.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Push messages become local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerMessagingServiceTest {
    /**
     * Filled on the main looper by the receiver, so it stays empty until a test idles that looper.
     */
    private final List<Intent> received = new ArrayList<>();
    private MultiplayerMessagingService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("MultiplayerMessage");
        filter.addAction("NewToken");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs onCreate, putting the service in the state Android would hand a message
        // to.
        service = Robolectric.buildService(MultiplayerMessagingService.class).create().get();
    }

    @Test
    public void notificationBecomesMultiplayerMessageBroadcast() {
        Bundle message = message("match", "m42");
        // The gcm.n.* entries give the message a notification part with this title and body;
        // without them the message is data-only, as in the second test.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Your turn");
        message.putString("gcm.n.body", "Alice moved");
        service.onMessageReceived(new RemoteMessage(message));
        // LocalBroadcastManager delivers through the main thread's looper, so nothing is in
        // received until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals("MultiplayerMessage", intent.getAction());
        assertEquals("Your turn", intent.getStringExtra("title"));
        assertEquals("Alice moved", intent.getStringExtra("body"));
        assertEquals("m42", intent.getStringExtra("match"));
    }

    @Test
    public void dataOnlyMessageIsDroppedAndNewTokenIsBroadcast() {
        service.onMessageReceived(new RemoteMessage(message("match", "m42")));
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast is expected: the data-only message produced none, so the single
        // entry must be the token's.
        assertEquals(1, received.size());
        assertEquals("NewToken", received.get(0).getAction());
        assertEquals("token-1", received.get(0).getStringExtra("token"));
        assertTrue(received.get(0).hasExtra("token"));
    }

    /** A push message as Firebase hands it over: its sender and one data entry. */
    private static Bundle message(String key, String value) {
        // RemoteMessage reads its sender from the "from" entry; the other entry becomes part of
        // its data map.
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString(key, value);
        return message;
    }
}
