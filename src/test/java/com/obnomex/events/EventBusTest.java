/*
 * Checks the event bus from the receiver's side. Every delivery is recorded into one list as
 * "event:data", and each test runs the main looper by hand with idle(), so queued deliveries
 * happen at a known point. The tests cover posts from a worker thread, duplicate registrations,
 * event names nobody listens to, receivers that answer false, and broadcasts turned into events,
 * each judged by what ends up in that list.
 */
package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obnomex.p4p.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Events reach their receivers on the main thread, from posts and from broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Returns a receiver that asserts it runs on the main looper, records the delivery and answers
     * stay. That answer decides whether it stays registered for later events.
     */
    private EventReceiver receiver(boolean stay) {
        return (event, data) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            received.add(event + ":" + data);
            return stay;
        };
    }

    @Test
    public void postedEventsReachTheirReceiversOnTheMainThread() throws Exception {
        EventReceiver stays = receiver(true);
        EventBus.register("evA", stays);
        // Registering the same receiver twice still gives one delivery, as the single "evA:1"
        // below shows.
        EventBus.register("evA", stays);
        Thread poster = new Thread(() -> EventBus.post("evA", 1));
        poster.start();
        // join() ensures the post is queued before the looper is idled; without it the delivery
        // could arrive after the assertion.
        poster.join();
        // No receiver listens to evB, so this post adds nothing to the list.
        EventBus.post("evB", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("evA:1"), received);
    }

    @Test
    public void aReceiverThatAnswersFalseGetsNoMoreEvents() {
        EventReceiver once = receiver(false);
        EventBus.register("evOnce", once);
        EventBus.post("evOnce", "a");
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.post("evOnce", "b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("evOnce:a"), received);
    }

    @Test
    public void broadcastsBecomeEventsWithTextData() {
        EventReceiver stays = receiver(true);
        EventBus.register("evRemote", stays);
        Intent intent = new Intent("com.obnomex.events.EVENT_RECEIVER").putExtra("broadcast_event_name_key", "evRemote").putExtra("broadcast_event_data_key", "42");
        // onReceive is called directly, so the intent goes through EvQueue without a real
        // broadcast; the text "42" arrives unchanged as the event data.
        EvQueue.getInstance().onReceive(App.get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("evRemote:42"), received);

        // a broadcast of the action without extras carries no event
        App.get().sendBroadcast(new Intent("com.obnomex.events.EVENT_RECEIVER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("evRemote:42"), received);
    }
}
