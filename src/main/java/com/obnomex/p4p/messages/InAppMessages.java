/*
 * Queues push-confirmation tasks and runs the requests that fetch and post in-app message
 * channels. handleIntent takes a trackId from a JSON extra, skips any already seen, and enqueues a
 * PushConfirmation. enqueue pushes onto a shared deque and schedules a ProcessQueueTask at most
 * once every 2 seconds; the evAppInitDone event also schedules one. ProcessQueueTask takes the
 * whole deque, hands ready tasks to DeliverTask on the executor and re-enqueues the rest, and
 * DeliverTask re-enqueues an unfinished task while attempts remain. InAppRequest separately wraps
 * a channels GET or POST and reports to a Listener when its async completion event arrives.
 */
package com.obnomex.p4p.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.gui.ViewCallback;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessages implements EventReceiver {

    /**
     * The first getInstance call registers for evAppInitDone, so it has to run before that event
     * is posted for queued tasks to be picked up at init.
     */
    private static InAppMessages instance;

    public static InAppMessages getInstance() {
        if (instance == null)
            instance = new InAppMessages();

        return instance;
    }

    protected long lastFetchTime = 0;//Throttles processing of the queue on enqueue (ms)
    /**
     * Held in memory only and growing by one entry per new trackId, so a duplicate is skipped only
     * within this process.
     */
    protected HashSet<String> shownTrackIds;


    protected InAppRequest currentRequest = null;


    protected ScheduledExecutorService executor;
    protected Deque<RetryableTask> pendingQueue;

    protected InAppMessages() {

        this.executor = App.getExecutor();

        this.pendingQueue = new ArrayDeque<RetryableTask>();

        this.shownTrackIds = new HashSet<String>();


        EventBus.register("evAppInitDone", this);

    }

    /**
     * Swapping the deque under the lock sends tasks enqueued during processing, including tasks
     * pushed back as not ready, into the new deque instead of the one being drained.
     */
    private synchronized Deque<RetryableTask> takePending(final boolean recreate) {
        final Deque<RetryableTask> pendingRequests = this.pendingQueue;
        if (recreate) pendingQueue = new ArrayDeque<RetryableTask>();
        return pendingRequests;
    }

    protected synchronized void enqueue(RetryableTask request) {
        // push adds at the head and ProcessQueueTask takes from the head, so the newest task is
        // handled first.
        this.pendingQueue.push(request);

        // Example: an enqueue at t=1000 with lastFetchTime 0 schedules a pass, one at t=2500 does
        // not, and one at t=3001 does. Tasks enqueued inside the window wait for the next
        // scheduling enqueue or for evAppInitDone.
        if ((App.get().getCurrentTimeMillis() - this.lastFetchTime) > 2000) {
            this.lastFetchTime = App.get().getCurrentTimeMillis();
            executor.execute(new ProcessQueueTask());
        }
    }


    public String getBaseUrl() {
        try {
            return App.get().getAppState().getConfig().getServerUrl();
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public boolean onEvent(final String message, final Object sender) {
        // Returns true only for evAppInitDone.
        if (message.equals("evAppInitDone")) {
            //Try process all requests
            executor.execute(new ProcessQueueTask());
            return true;
        }
        return false;
    }


    public String getConfirmUrl() {
        return getBaseUrl() + "/msg/inappmsg/confirm";
    }

    public String getFetchUrl() {
        return getBaseUrl() + "/msg/inappmsg/get";
    }

    /**
     * Replaces any earlier currentRequest. If the fetch throws while starting, the listener gets
     * onResult at once, which is the same callback as on success, so the listener must check
     * isStatusOk.
     */
    public void load(final Listener listener, final ViewCallback view) {
        if (listener == null || view == null)
            throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        currentRequest = new InAppRequest(listener, view);
        try {
            currentRequest.fetchChannels();
            // Progress is shown only after the fetch started without an exception.
            view.showProgress();
        } catch (Throwable e) {
            currentRequest.notifyFailure();
            currentRequest = null;
        }
    }

    public boolean handleIntent(Activity activity, Intent intent) {
        if (intent == null)
            return false;

        try {

            final Bundle bundle = intent.getExtras();
            if (bundle == null)
                return false;

            // The extras must carry a JSON string under "acction". The method returns true even
            // when trackId is absent or already seen, and false only when something is missing or
            // parsing throws.
            final String action = bundle.getString("acction");
            if (action == null)
                return false;

            final JSONObject json = new JSONObject(action);
            final String trackId = json.optString("trackId", null);

            if (trackId != null && !this.shownTrackIds.contains(trackId)) {
                this.shownTrackIds.add(trackId);
                enqueue(new PushConfirmation(trackId));
            }

        } catch (Throwable ex) {
            return false;
        }
        return true;
    }//handleIntent


    /**
     * isDone does the network work. When it returns false, consumeAttempt decides whether to
     * requeue; with the default attemptsLeft of 1, the first call gives 0 > 0, which is false, so
     * no retry happens.
     */
    protected class DeliverTask implements Runnable {

        RetryableTask request;

        DeliverTask(RetryableTask request) {
            super();
            this.request = request;
        }


        @Override
        public void run() {
            try {

                if (!request.isDone()) {
                    if (request.consumeAttempt())
                        enqueue(request);//retry later
                }


            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }//DeliverTask


    /**
     * Tasks that are not ready go back through enqueue into the fresh deque, and that enqueue may
     * schedule another pass once the 2-second window has passed.
     */
    protected class ProcessQueueTask implements Runnable {

        @Override
        public void run() {
            try {
                //Process Pending
                final Deque<RetryableTask> pendingRequests = takePending(true);
                if (!pendingRequests.isEmpty()) {
                    RetryableTask pendingRequest = pendingRequests.pollFirst();
                    do {
                        if (pendingRequest.isReady())
                            executor.execute(new DeliverTask(pendingRequest));
                        else
                            enqueue(pendingRequest);//push back to queue (If app is not ready)

                        pendingRequest = (pendingRequests.isEmpty()) ? null : pendingRequests.pollFirst();
                    } while (pendingRequest != null);
                }

                RetryableTask pendingRequest = (pendingRequests.isEmpty()) ? null : pendingRequests.pollFirst();
                while (pendingRequest != null) {
                    if (pendingRequest.isReady())
                        executor.execute(new DeliverTask(pendingRequest));
                    else
                        enqueue(pendingRequest);//push back to queue (If app is not ready)

                    pendingRequest = (pendingRequests.isEmpty()) ? null : pendingRequests.pollFirst();
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }//ProcessQueue Task


    /**
     * Holds the state of an App's channels request to the InAppMessages server.
     * It can be started by calling <code>fetchChannels()</code> or <code>postChannels()</code>
     */
    public static class InAppRequest implements EventReceiver {

        protected WeakReference<Listener> listenerRef;
        protected WeakReference<ViewCallback> viewRef;
        /**
         * Volatile because the completion event may arrive on another thread than the one that set
         * these fields.
         */
        protected volatile P4PHttp.Request channelsRequest;
        protected volatile P4PHttp.Request inAppRequest;

        protected JSONObject response;
        protected SimpleDateFormat dateFormat = null;

        protected JSONObject channels;

        protected InAppRequest(Listener listener, ViewCallback view) {
            this.listenerRef = new WeakReference<Listener>(listener);
            this.viewRef = new WeakReference<ViewCallback>(view);
            // Registered for every async completion; onEvent filters by comparing the sender with
            // the two request fields.
            EventBus.register("P4PHttp_asyncReqDone", this);
            channels = new JSONObject();
        }

        /**
         * @return true if inapp response is ready;
         */
        public boolean isResponseReady() {
            // onEvent clears the other field when one request completes, so this checks whichever
            // completed last; inAppRequest wins if both are set.
            if (response == null)
                return false;

            final boolean success;
            if (inAppRequest != null) {
                success = (inAppRequest.getResponse() != null && inAppRequest.getResponse().isSuccess());
            } else {
                success = (channelsRequest != null && channelsRequest.getResponse() != null && channelsRequest.getResponse().isSuccess());
            }
            return success;
        }

        /**
         * @return one of -1 none, 1, 0
         */
        public int getInAppFlag() {
            if (response == null)
                return -1;
            // Returns -1 both when no response exists and when the "inapp" key is missing.
            return response.optInt("inapp", -1);
        }

        public void fetchChannels() {
            String udid = AppSettings.getInstance().getDeviceHash();
            String url = InAppMessages.getInstance().getBaseUrl() + "/channels?udid=" + udid;
            // Builds the request as async, so the result arrives through onEvent.
            channelsRequest = App.get().getRequestFactory().get(url).async().build();
            channelsRequest.execute();
        }

        protected void notifyFailure() {
            Listener listener = listenerRef.get();
            if (listener != null)
                listener.onResult(InAppRequest.this);
        }

        @Override
        public boolean onEvent(String message, Object data) {

            // If the listener or the view has been garbage-collected, the event is ignored and no
            // callback runs.
            final boolean attached = (listenerRef.get() != null && viewRef.get() != null);
            final ViewCallback view = viewRef.get();

            if (attached && data == channelsRequest) {
                inAppRequest = null;
                if (view != null)
                    view.hideProgress();

                P4PHttp.Response resp = channelsRequest.getResponse();
                if (resp.isSuccess()) {
                    try {
                        // A body that is not valid JSON falls through to notifyFailure.
                        response = new JSONObject(resp.getBody());
                        notifySuccess();
                        return attached;
                    } catch (Throwable t) {
                    }
                }

            } else if (attached && data == inAppRequest) {
                channelsRequest = null;

                if (view != null)
                    view.hideProgress();

                P4PHttp.Response resp = inAppRequest.getResponse();
                if (resp.isSuccess()) {
                    try {
                        response = new JSONObject(resp.getBody());
                        notifySuccess();
                        return attached;
                    } catch (Throwable t) {
                    }
                }
            } else {
                // Completion events of unrelated requests are passed over without any callback.
                return attached;
            }

            notifyFailure();

            return attached;
        }

        protected void notifySuccess() {
            final Listener listener = listenerRef.get();
            if (listener != null) listener.onResult(InAppRequest.this);
        }

        /**
         * Replaces the listener and the view, then posts the channels object built through
         * setInAppFlag, so setInAppFlag has to be called first.
         */
        public void postChannels(final Listener listener, final ViewCallback view) {
            if (listener == null || view == null)
                throw new IllegalArgumentException("Must provide both interfaces properly implemented!");

            String uid = AppSettings.getInstance().getDeviceHash();
            String appId = AppEnvironment.AppVersion.getApplicationId();
            String filtersStr = channels.toString();
            String url = InAppMessages.getInstance().getBaseUrl() + "/channels";

            final HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("udid", uid);
            paramsMap.put("application_id", appId);
            paramsMap.put("channels", filtersStr);

            this.listenerRef = new WeakReference<Listener>(listener);
            this.viewRef = new WeakReference<ViewCallback>(view);

            inAppRequest = App.get().getRequestFactory().post(url).withParams(paramsMap).async().build();
            inAppRequest.execute();
            view.showProgress();
        }

        public InAppRequest setInAppFlag(boolean inApp) {
            try {
                channels.put("inapp", inApp ? 1 : 0);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return this;
        }

        public boolean isStatusOk() {
            // Compared without regard to case; a missing status counts as "error".
            if (isResponseReady())
                return response.optString("status", "error").equalsIgnoreCase("OK");
            return false;
        }


    }//InAppRequest


    /**
     * One callback for both success and failure; callers tell the two apart with isResponseReady
     * or isStatusOk.
     */
    public interface Listener {
        void onResult(InAppRequest request);
    }

}
