package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.Collections;
import java.util.List;

/** Push messages become local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerMessagingServiceTest {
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
        service = Robolectric.buildService(MultiplayerMessagingService.class).create().get();
    }

    @Test
    public void notificationBecomesMultiplayerMessageBroadcast() {
        service.onMessageReceived(new RemoteMessage("sender",
                new RemoteMessage.Notification("Your turn", "Alice moved"), Collections.singletonMap("match", "m42")));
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
        service.onMessageReceived(new RemoteMessage("sender", null, Collections.singletonMap("match", "m42")));
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("NewToken", received.get(0).getAction());
        assertEquals("token-1", received.get(0).getStringExtra("token"));
        assertTrue(received.get(0).hasExtra("token"));
    }
}
