/*
 * Callback for EvQueue events; returning false unsubscribes the receiver.
 */
package com.obnomex.events;

public interface EventReceiver
{
	public boolean onEvent(String event, Object data);
}
