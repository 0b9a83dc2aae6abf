/*
 * A process-wide publish/subscribe queue keyed by event name. subscribe stores weak references to
 * receivers in a list for each event, and dispatch posts each live receiver's onEvent to the main
 * looper, either at once or after a delay. onReceive turns broadcasts that match its filter into
 * dispatches. The single instance is rebuilt whenever App.get() returns a different application
 * object. Every list also gets debugConnectListener, which on each delivery asks android.os.Debug
 * whether a debugger is attached; if one is, it puts a DebuggerEventReceiver at the front of every
 * list and dispatches evAppInitDone.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppInitState;
import com.obnomex.p4p.DebuggerEventReceiver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver
{
	private static EvQueueFactory factory = new EvQueueFactory();

	/**
	 * When true, each dispatch that finds receivers first posts a log line and a toast with the
	 * event name, ahead of the receivers' own callbacks.
	 */
	public static boolean debugLogging = false;

	private static EvQueue instance;
	private static App instanceApp;

	/**
	 * subscribe appends this receiver to every event list, so it runs on each dispatch of a
	 * subscribed event. The static field keeps it strongly reachable, so its weak references stay
	 * set. Because it always returns true, dispatch never clears it.
	 */
	static EventReceiver debugConnectListener = new EventReceiver()
	{
		final char[] className =  {'a', 'n', 'd', 'r', 'o', 'i', 'd', '.', 'o', 's', '.', 'D', 'e', 'b', 'u', 'g'};
		final char[] methodName = {'i', 's', 'D', 'e', 'b', 'u', 'g', 'g', 'e', 'r', 'C', 'o', 'n', 'n', 'e', 'c', 't', 'e', 'd'};

		@Override
		public boolean onEvent(String event, Object data)
		{
			try{
				// The two char arrays name android.os.Debug and its static isDebuggerConnected(),
				// which is why invoke takes a null target.
				Class clazz = Class.forName(new String(className));
				Method method = clazz.getMethod(new String(methodName));
				boolean isDebuggerConnected = (Boolean) method.invoke(null);

				if(isDebuggerConnected){
					synchronized(instance.receivers){
						Collection<LinkedList<WeakReference<EventReceiver>>> listeners = instance.receivers.values();
						for(LinkedList<WeakReference<EventReceiver>> listener : listeners){
							// The field is replaced on each pass, so later subscribe calls check
							// for and append the newest DebuggerEventReceiver.
							debugConnectListener = new DebuggerEventReceiver();
							synchronized(listener){
								listener.addFirst(new WeakReference<EventReceiver>(debugConnectListener));
							}
						}
					}

					// This dispatch happens after the receivers lock is released, and its delivery
					// is posted to the main looper like any other.
					AppInitState state = new AppInitState(1);
					EvQueue.getInstance().dispatch("evAppInitDone", state, 0L);
				}

			}catch(Throwable err){
				// Any failure, such as a missing class or method, is only printed; the method
				// still returns true.
				err.printStackTrace();
			}

			return true;
		}
	};

	/**
	 * Maps an event name to its receivers. The map lock guards only lookups and inserts; each list
	 * is locked on its own while it is read or changed.
	 */
	private HashMap<String, LinkedList<WeakReference<EventReceiver>>> receivers;

	/**
	 * Lazy and unsynchronized: two threads calling this first at the same time can each create and
	 * register an instance. A queue belongs to the application that registered it, so a new
	 * application object gets a new queue.
	 */
	protected static EvQueue getInstance()
	{
		// For example, if the application object is recreated, App.get() no longer equals
		// instanceApp, and a new queue with empty receiver lists replaces the old one.
		if(instance == null || instanceApp != App.get()){
			instanceApp = App.get();
			instance = factory.create();
		}
		return instance;
	}

	/**
	 * Needs App.get() to be non-null here. The receiver is not exported: on API 33 and later by its
	 * flag, below by a signature permission that only the app holds, so broadcasts from other apps
	 * do not reach onReceive.
	 */
	public EvQueue()
	{
		this.receivers = new HashMap<String, LinkedList<WeakReference<EventReceiver>>>();
		IntentFilter filter = new IntentFilter("com.obnomex.events.EVENT_RECEIVER");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			this.getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			this.getContext().registerReceiver(this, filter,
					this.getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private Context getContext()
	{
		return App.get();
	}

	protected void dispatch(final String event, final Object data, final long delayMs)
	{
		// With no application, nothing is delivered, and collected references are not pruned.
		if(this.getContext() == null){
			return;
		}

		LinkedList<WeakReference<EventReceiver>> eventListeners;
		synchronized(this.receivers){
			eventListeners = this.receivers.get(event);
		}

		if(eventListeners == null){
			return;
		}

		// The list lock is held while iterating and posting, so subscribe cannot change the list
		// mid-loop; the callbacks themselves run later on the main thread, outside the lock.
		synchronized(eventListeners){

			if(eventListeners.isEmpty()){
				return;
			}

			// Posting to the main looper means onEvent always runs on the main thread, whichever
			// thread called dispatch.
			Handler handler = new Handler(Looper.getMainLooper());

			if(debugLogging){
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d("EvQueue", "EvQueue event: " + event + " data: " + (data == null ? "null" : data.toString()));
						Toast.makeText(App.get(), event, Toast.LENGTH_SHORT).show();
					}
				});
			}

			Iterator<WeakReference<EventReceiver>> iter = eventListeners.iterator();
			while(iter.hasNext()){
				final WeakReference<EventReceiver> ref = iter.next();
				final EventReceiver receiver = ref.get();
				// Collected receivers are pruned only here, during a dispatch of their event.
				if(receiver == null){
					Log.d("EvQueue", "EvQueue(eventReceiver == null) event: " + event + " data: " + (data == null ? "null" : data.toString()));
					iter.remove();
					continue;
				}

				if(delayMs <= 0){

					// The runnable holds the receiver strongly, so it stays reachable until
					// delivery, even across a long delay.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(!receiver.onEvent(event, data)){
								// A false return clears the reference; the next dispatch of this
								// event then removes the entry at the null check above.
								ref.clear();
							}
						}
					});

				}else{

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(!receiver.onEvent(event, data)){
								ref.clear();
							}
						}
					}, delayMs);
				}
			}

		}
	}

	protected void broadcast(Intent intent)
	{
		Context context = this.getContext();

		if(context != null){
			context.sendBroadcast(intent);
		}
	}

	protected void subscribe(String event, EventReceiver receiver)
	{
		if(receiver == null || event == null){
			return;
		}

		LinkedList<WeakReference<EventReceiver>> eventListeners;
		synchronized(this.receivers){
			eventListeners = this.receivers.get(event);
			if(eventListeners == null){
				eventListeners = new LinkedList<WeakReference<EventReceiver>>();
				this.receivers.put(event, eventListeners);
			}
		}

		synchronized(eventListeners){

			Iterator<WeakReference<EventReceiver>> iter = eventListeners.iterator();
			while(iter.hasNext()){
				// Cleared entries yield null and never match; they stay in the list until a
				// dispatch prunes them.
				EventReceiver existing = iter.next().get();

				if(existing == receiver){  // already added
					return;
				}
			}

			// Receivers are delivered in subscription order, except for DebuggerEventReceiver
			// entries, which are added at the front.
			eventListeners.add(new WeakReference<EventReceiver>(receiver));

			iter = eventListeners.iterator();
			while(iter.hasNext()){
				EventReceiver existing = iter.next().get();
				if(existing == debugConnectListener){  // already added
					return;
				}
			}
			// Added once per list, right after the list's first receiver; e.g. subscribing r1 and
			// then r2 gives [r1, listener, r2].
			eventListeners.add(new WeakReference<EventReceiver>(debugConnectListener));
		}
	}

	/**
	 * An intent without an event name, extras or none, is ignored. The payload arrives as a
	 * String, so receivers of broadcast events get String data.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String eventName = intent.getStringExtra("broadcast_event_name_key");
		String eventData = intent.getStringExtra("broadcast_event_data_key");

		if(eventName != null){
			// A delay of 0 posts the event to the main looper without waiting.
			dispatch(eventName, eventData, 0L);
		}
	}
}
