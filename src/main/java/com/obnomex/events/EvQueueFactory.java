/*
 * Builds a new EvQueue each time create is called.
 */
package com.obnomex.events;

/**
 * Creates the process-wide EvQueue.
 */
public class EvQueueFactory {

    public EvQueue create() {
        return new EvQueue();
    }
}
