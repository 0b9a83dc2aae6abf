/*
 * Forwards subscriptions and posts to the EvQueue from EvQueue.getInstance, so every caller shares
 * that one queue.
 */
package com.obnomex.events;

/**
 * Static entry to the app's event queue: receivers register for an event name, posts reach them on
 * the main thread.
 */
public class EventBus {

    public static void register(String event, EventReceiver receiver) {
        EvQueue.getInstance().subscribe(event, receiver);
    }

    public static void post(String event, Object data) {
        EvQueue.getInstance().dispatch(event, data, 0L);
    }
}
