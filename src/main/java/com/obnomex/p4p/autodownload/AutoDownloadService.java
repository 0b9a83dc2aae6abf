/*
 * Runs push-triggered auto-downloads in an Android foreground service. processPush asks the
 * installed AutoDownloadHandler to turn a push into an Action, and enqueueAction puts it on the
 * static actionQueue and starts the service with ACTION_INIT_APP. onStartCommand goes to the
 * foreground, takes a wake lock, waits for a suitable network, registers for "evAppInitDone" and
 * calls initApp; onEvent then starts each queued action through an ActionRunner and moves it to
 * activeActions. The runner starts one download per document and reports per-document progress (0
 * to 1000, or -1 for failed) to updateProgress, which posts progress or result notifications. A
 * 30-second periodic check and download events call checkForStopConditions, which stops the
 * service once the zip download manager is idle and both the queue and the active set are empty.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppAsyncTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.model.Document;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.Logger;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.net.zip.ZipDownloadManager;

import app.resources.string.StringResources;

import shared.accounts.core.AccountManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Also receives EventBus events: the service listens for app-init and zip-directory events, and
 * each ActionRunner listens for its own documents' events.
 */
public class AutoDownloadService extends Service implements EventReceiver {

    /**
     * Start action used by enqueueAction; it is the only action that puts the service in the
     * foreground and starts queued work.
     */
    public static final String ACTION_INIT_APP = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
    /**
     * Start action sent by disable(); onStartCommand answers it by leaving the foreground,
     * cancelling the periodic check and stopping.
     */
    public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";
    /**
     * Extra carrying the time at which enqueueAction asked for the start.
     */
    public static final String EXTRA_REQUEST_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";
    private static final String TAG = "AutoDownloadService";
    private static final String DEFAULT_NOTIFICATION_CH_ID = "auto_download_channel_01";
    /**
     * Time of the last enqueued action; processPush reads it to treat a plain message push that
     * arrives within 8 hours as already handled.
     */
    private static final String PREF_AUTO_DOWNLOAD_LAST_ACTION_TS = "prefAutoDownloadLastActionTsMillis";

    /**
     * Adds the action and records the time under the queue lock, so a concurrent snapshot of the
     * queue and the timestamp stay consistent, then starts the service; each call reaches
     * onStartCommand again even if the service already runs.
     */
    public static void enqueueAction(Action action) {
        synchronized(actionQueue) {
            actionQueue.offer(action);
            // commit writes synchronously, so the timestamp is stored before the service is asked
            // to start.
            App.getPrefsEditor().putLong(PREF_AUTO_DOWNLOAD_LAST_ACTION_TS, App.get().getCurrentTimeMillis()).commit();
        }
        Intent intent = new Intent(App.get(), AutoDownloadService.class);
        intent.setAction(ACTION_INIT_APP);
        intent.putExtra(EXTRA_REQUEST_TIMESTAMP, App.get().getCurrentTimeMillis());
        // From Android O a background start needs startForegroundService, and the service must
        // then call startForeground soon after. onStartCommand does this first, with the waiting
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.get().startForegroundService(intent);
        }
        else {
            App.get().startService(intent);
        }
    }

    /**
     * Static, so queued actions outlive a service instance within the process; every access in
     * this class synchronizes on the list itself.
     */
    protected static LinkedList<Action> actionQueue = new LinkedList<>();
    private static final String PREF_AUTO_DOWNLOAD_ENABLED = "prefAutoDownloadEnabled";
    private static final String PREF_AUTO_DOWNLOAD_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";

    /**
     * Cached by getChannelId, so the channel is built and registered once per service instance.
     */
    protected NotificationChannel notificationChannel;

    /**
     * Set in onCreate, cleared by stopService and onDestroy; the service's and each runner's
     * onEvent return it so that they drop off the EventBus once the service has stopped.
     */
    protected boolean running;
    /**
     * Null means auto-download is off: isEnabled is false, enable returns false and processPush
     * returns false without looking at the push.
     */
    private static AutoDownloadHandler pushHandler = null;
    /**
     * Actions started by onEvent and not yet finished; updateProgress removes an action at full
     * progress, and checkForStopConditions stops only when this set is empty. Membership uses
     * Action.equals, that is id plus creation time.
     */
    protected Set<Action> activeActions = new HashSet<>();
    protected PowerManager.WakeLock wakeLock;
    /**
     * Null until the first schedulePeriodicCheck; holds the repeating stop check.
     */
    ScheduledFuture<?> periodicTask;
    protected int retryLimit = 10;

    /**
     * Writes each preference only when its key is absent, so a value already chosen is kept across
     * calls.
     */
    public static void initDefaultPrefs(boolean initialEnableValue, boolean initialMobileValue) {
        if (!App.getPrefs().contains(PREF_AUTO_DOWNLOAD_ENABLED)) {
            App.getPrefsEditor().putBoolean(PREF_AUTO_DOWNLOAD_ENABLED, initialEnableValue).commit();
        }
        if (!App.getPrefs().contains(PREF_AUTO_DOWNLOAD_ALLOW_MOBILE_NETWORK)) {
            App.getPrefsEditor().putBoolean(PREF_AUTO_DOWNLOAD_ALLOW_MOBILE_NETWORK, initialMobileValue).commit();
        }
    }

    /**
     * The preference is cleared before the intent is sent, so isEnabled is already false when
     * onStartCommand runs; startService is used because this path never calls startForeground.
     */
    public static void disable() {
        App.getPrefsEditor().putBoolean(PREF_AUTO_DOWNLOAD_ENABLED, false).commit();
        Intent intent = new Intent(App.get(), AutoDownloadService.class);
        intent.setAction(ACTION_DISABLE);
        App.get().startService(intent);
    }

    /**
     * Needs both an installed handler and the stored flag; the flag defaults to false when never
     * written.
     */
    public static boolean isEnabled() {
        return pushHandler != null && App.getPrefs().getBoolean(PREF_AUTO_DOWNLOAD_ENABLED, false);
    }

    /**
     * The preference is committed first in every case, since && evaluates left to right; the
     * result is true only if the commit succeeded and a handler is installed.
     */
    public static boolean enable() {
        return App.getPrefsEditor().putBoolean(PREF_AUTO_DOWNLOAD_ENABLED, true).commit()
                && pushHandler != null;
    }

    /**
     * Defaults to false, so mobile data is refused until the preference is set.
     */
    public static boolean isMobileNetworkAllowed() {
        return App.getPrefs().getBoolean(PREF_AUTO_DOWNLOAD_ALLOW_MOBILE_NETWORK, false);
    }

    /**
     * Example: with mobile disallowed, MOBILE gives false and NONE gives false; any other type
     * gives true. With mobile allowed only NONE gives false.
     */
    private boolean hasProperNetwork() {
        NetworkMonitor.NetworkType type = NetworkMonitor.getInstance().getNetworkType();
        if (isMobileNetworkAllowed()) {
            return type != NetworkMonitor.NetworkType.NONE;
        }
        return type != NetworkMonitor.NetworkType.NONE && type != NetworkMonitor.NetworkType.MOBILE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the instance live so event callbacks keep their registrations.
        running = true;
        Logger.log(TAG, "onCreate on " + AppEnvironment.describe());
    }

    /**
     * Returns START_STICKY only when enabled ACTION_INIT_APP work was found in the queue; every
     * other path, including the empty queue, disable, disabled init and a null intent, returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        if (intent != null && intent.getAction() != null) {
            // ACTION_INIT_APP comes through startForegroundService (enqueueAction), so the service
            // goes to the foreground on every path, also on those that end it at once.
            if (intent.getAction().equals(ACTION_INIT_APP)) {
                startForeground(PushService.NOTIFICATION_ID, createForegroundNotification());
            }
            // Only an enabled init does work; a disabled init falls through to the stop at the
            // end.
            if (isEnabled() && intent.getAction().equals(ACTION_INIT_APP)) {

                // Wake lock
                acquireWakeLock();

                // The size is copied under the lock so that the decision below does not hold the
                // queue while the rest runs.
                int actionsInQueue = 0;
                synchronized(actionQueue) {
                    actionsInQueue = actionQueue.size();
                }
                if (actionsInQueue == 0) {
                    // Nothing new to run: the service stops now when it is idle, else the
                    // periodic check stops it later (onDestroy releases the wake lock).
                    if (!checkForStopConditions() && periodicTask == null) {
                        schedulePeriodicCheck();
                    }
                    Logger.log(TAG, "onStartCommand(actionQueue.isEmpty): START_NOT_STICKY");
                    return START_NOT_STICKY;
                }

                // Without an account manager the app has not been set up in this process, so the
                // main-activity setup runs with a null argument; a failure is logged and the start
                // goes on.
                if (AccountManager.getInstance() == null) {
                    try {
                        App.get().onMainActivityCreated(null);
                    }
                    catch (Throwable t) {
                        Logger.logError(TAG, "onStartCommand: mainActivityOnCreate EX", t);
                    }
                }


                // The receiver is registered before initApp, so an "evAppInitDone" posted during
                // that call reaches onEvent.
                if (hasProperNetwork()) {
                    EventBus.register("evAppInitDone", AutoDownloadService.this);
                    App.get().initApp(true);
                    schedulePeriodicCheck();
                    Logger.log(TAG, "onStartCommand: hasProperNetwork and attempted to initApp");
                }
                else {
                    // wait for a max of 30sec for proper network
                    App.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log(TAG, "onStartCommand -> Awaiting proper network...");
                            // Thirty one-second sleeps; an interrupted sleep is swallowed and the
                            // count still goes down, so the wait never exceeds about 30 seconds
                            // plus the checks.
                            int countdown = 30;
                            while (!hasProperNetwork() && countdown > 0) {
                                --countdown;
                                try {
                                    Thread.sleep(1000);
                                }
                                catch (Throwable t) {
                                }
                            }
                            // Checked once more, because the loop also ends when the countdown
                            // reaches zero.
                            if (hasProperNetwork()) {
                                Logger.log(TAG, "onStartCommand -> proper network acquired: " + NetworkMonitor.typeName(NetworkMonitor.getInstance().getNetworkType()));
                                EventBus.register("evAppInitDone", AutoDownloadService.this);
                                App.get().initApp(true);
                                schedulePeriodicCheck();
                            }
                            else {
                                Logger.log(TAG, "onStartCommand -> No proper network: " + NetworkMonitor.typeName(NetworkMonitor.getInstance().getNetworkType()));
                                // The worker leaves the foreground itself but hands the
                                // notification and stopSelf to the main thread.
                                Handler mainH = new Handler(Looper.getMainLooper());
                                stopForeground(true);
                                mainH.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted under the foreground notification's id after
                                        // stopForeground removed it, so the offline notice takes
                                        // its place and stays shown after the service ends.
                                        Notification notificationNoNetwork = createOfflineNotification();
                                        if(notificationNoNetwork != null){
                                            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                            notificationManager.notify(PushService.NOTIFICATION_ID, notificationNoNetwork);
                                        }
                                        AutoDownloadService.this.stopSelf();
                                    }
                                });
                            }
                        }
                    });
                }


                // START_STICKY is returned on both network paths, including while the background
                // wait is still running.
                Logger.log(TAG, "onStartCommand( " + actionsInQueue + " actions in queue ): START_STICKY");
                return START_STICKY;
            }
            else if (intent.getAction().equals(ACTION_DISABLE)) {
                stopForeground(true);
                cancelPeriodicCheck();
                stopSelf();
                Logger.log(TAG, "onStartCommand( ACTION_DISABLE ): START_NOT_STICKY");
                return START_NOT_STICKY;
            }
            // Also reached for ACTION_INIT_APP while disabled: the service leaves the foreground
            // and stops.
            if (intent.getAction().equals(ACTION_INIT_APP)) {
                stopService();
            }
            Logger.log(TAG, "onStartCommand( enabled: " + isEnabled() + " Action: " + intent.getAction() + " ): START_NOT_STICKY");
            return START_NOT_STICKY;
        }
        // A sticky restart by the system delivers a null intent; that start ends here without
        // going to the foreground.
        Logger.log(TAG, "onStartCommand(null): START_NOT_STICKY");
        return START_NOT_STICKY;

    }

    /**
     * When no lock was ever acquired the call throws; the exception is caught and only logged, so
     * onDestroy goes on.
     */
    protected void releaseWakeLock() {
        try {
            wakeLock.release();
            Logger.log(TAG, "releaseWakeLock OK: " + !wakeLock.isHeld());
        }
        catch (Throwable t) {
            Logger.logError(TAG, "releaseWakeLock EX", t);
        }
    }

    /**
     * The lock is not reference counted, so one release frees it however many starts acquired it;
     * the timeout of 30 * 60 * 1000 = 1,800,000 ms frees it even if onDestroy never runs.
     */
    protected void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            // One lock per service, so a later start renews it instead of leaving the earlier
            // one held.
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
            }
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
            Logger.log(TAG, "requestWakeLock OK: " + wakeLock.isHeld());
        }
        catch (Throwable tr) {
            Logger.logError(TAG, "requestWakeLock EX", tr);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clearing running makes pending event callbacks return false; the wake lock and periodic
        // check are dropped with the instance.
        super.onDestroy();
        running = false;
        releaseWakeLock();
        cancelPeriodicCheck();
        Logger.log(TAG, "onDestroy");
    }

    /**
     * Reads the "apps" entry as JSON and is true only when its "content-available" is 1. Example:
     * {"content-available":1} gives true; a missing entry, another value or unparsable JSON gives
     * false.
     */
    public static boolean isAutoDownloadTriggerPush(Map<String, String> push) {
        String aps = push.get("apps");
        try {
            JSONObject apsJson = aps == null ? null : new JSONObject(aps);
            if (apsJson != null) {
                boolean isTrigger = apsJson.optInt("content-available", 0) == 1;
                Logger.log(TAG, "isAutoDownloadTriggerPush( " + isTrigger + " ) for: " + push.toString());
                return isTrigger;
            }
        }
        catch (Throwable tr) {
            Logger.logError(TAG, "Exception in isAutoDownloadTriggerPush( false ) for: " + push.toString(), tr);
            return false;
        }
        Logger.log(TAG, "isAutoDownloadTriggerPush( false ) for: " + push.toString());
        return false;
    }

    /**
     * Returns whether the push counts as consumed. With no handler, or when the handler builds no
     * action, it is false, except for the plain-message case below; when disabled the action's
     * flag is returned without queueing anything.
     */
    public static boolean processPush(Map<String, String> push) {
        if (pushHandler == null) {
            return false;
        }
        try {
            JSONObject pushExtras = PushService.parsePayload(push);
            Action action = pushHandler.createActionForPush(push, pushExtras);

            if (action == null) {
                Logger.log(TAG, "processPush OK, NO Action");
                if (pushExtras == null && push.containsKey("message")) {
                    long ts = App.getPrefs().getLong(PREF_AUTO_DOWNLOAD_LAST_ACTION_TS, 0);
                    // 3600000 * 8 = 28,800,000 ms, which fits in an int. Example: an action
                    // enqueued two hours ago gives 7,200,000 < 28,800,000, so the message push is
                    // reported as consumed.
                    if ((App.get().getCurrentTimeMillis() - ts) < 3600000 * 8) {
                        // a simple push is received within 8h of an autodl action
                        return true;
                    }
                }
                return false;
            }
            // The action was built only to know its consumed flag; nothing is queued while
            // disabled.
            if (!isEnabled()) {
                return action.isPushConsumed();
            }
            Logger.log(TAG, "processPush OK, Action=" + action.getName() + " push consumed=" + action.isPushConsumed());
            AutoDownloadService.enqueueAction(action);
            return action.isPushConsumed();
        }
        catch (Throwable tr) {
            Logger.logError(TAG, "processPush EX", tr);
            return false;
        }
    }

    /**
     * Synchronized on the service, so the periodic task, event callbacks and updateProgress do not
     * run the check at the same time; each collection is read under its own lock. Returns true
     * when it stopped the service. An exception is logged and also reported as true, so
     * onStartCommand then schedules no check.
     */
    private synchronized boolean checkForStopConditions() {
        try {
            int actionQueueSize;
            synchronized (actionQueue) {
                actionQueueSize = actionQueue.size();
            }
            int currRunningActionsSize;
            synchronized (activeActions) {
                currRunningActionsSize = activeActions.size();
            }

            boolean isZIdle = ZipDownloadManager.isIdle();
            if (isZIdle && actionQueueSize == 0 && currRunningActionsSize == 0) {
                Logger.log(TAG, "runCheckForStopConditions -> ZipDlManager.isIdle() && mActionQueue.isEmpty() && mCurrRunningActions.isEmpty() -> stopSelf()");

                stopService();
                return true;
            }
            else {
                Logger.log(TAG, "runCheckForStopConditions -> ZipDlManager.isIdle(" + isZIdle + ") && mActionQueue.isEmpty(" + actionQueueSize + ") && mCurrRunningActions.isEmpty(" + currRunningActionsSize + ") == false, NOT STOPPING..");
                return false;
            }
        }
        catch (Throwable tr) {
            Logger.logError(TAG, "checkForStopOnEvent EX", tr);
        }
        return true;
    }

    /**
     * running is cleared before stopping, so events that arrive during shutdown unregister their
     * receivers.
     */
    private void stopService() {
        running = false;
        stopForeground(true);
        stopSelf();
    }

    private void schedulePeriodicCheck() {
        // The first check runs after 30 s, then every 30 s on the app's shared scheduler. A check
        // scheduled by an earlier start is cancelled, so one check runs per service.
        cancelPeriodicCheck();
        // The same executor runs the network wait in onStartCommand.
        ScheduledExecutorService scheduler = App.getExecutor();
        periodicTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkForStopConditions();
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Before the first scheduling periodicTask is null; that exception is swallowed like any
     * other. cancel(true) also interrupts a check that is running.
     */
    private void cancelPeriodicCheck() {
        try {
            periodicTask.cancel(true);
        }
        catch (Throwable tr) {
        }
    }

   /**
    * The result follows the same keep-registered meaning as ActionRunner.onEvent: false once the
    * service stopped, or once every queued action has started.
    */
   @Override
    public boolean onEvent(final String event, Object result) {

        if (!running) {
            return false;
        }

        Logger.log(TAG, "uiEvent( " + event + " )");

        if (event.equals("evAppInitDone") && result != null) {
            AppState state = (AppState)result;

            synchronized(actionQueue) {
                Iterator<Action> i = actionQueue.iterator();
                while (i.hasNext()) {
                    Action action = i.next();
                    // Started actions leave the queue through the iterator, so the loop can remove
                    // while walking; actions refused by tryStart stay for a later "evAppInitDone".
                    if (action.tryStart(this, state)) {
                        i.remove();
                        activeActions.add(action);
                    }
                }
                // Still-queued actions keep the service registered, so the next app init retries
                // them.
                if (actionQueue.isEmpty()) {
                    return false;
                }
            }
        }
        else if (event.equals("evZipDirReady") || event.equals("evZipDirDlError")) {
            checkForStopConditions();
        }
        return this.running;
    }

    /**
     * Each document weighs 1000 and a negative entry counts as a full, failed document. Example:
     * [1000, -1, 500] gives 2500 of 3000, a progress notification and false; [1000, -1] gives 2000
     * of 2000, a failure notification and true. An empty array gives 0 of 0 and finishes at once
     * with success.
     */
    private boolean updateProgress(Action action, int[] progress) {
        Logger.log(TAG, "updateDownloadProgres: " + action.getName() + " " + Arrays.toString(progress));
        int progressSum = 0;
        int countError = 0;
        for (int i=0; i<progress.length; ++i) {
            if (progress[i] < 0) {
                progressSum += 1000; // add 100% for each failed
                ++countError;
            }
            else {
                progressSum += (progress[i]);
            }
        }
        int progressMax = progress.length * 1000;


        NotificationManager mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (progressSum == progressMax) {

            // Removed before the stop check, so the check sees this action as done.
            activeActions.remove(action);

            // The check can stop the service and remove the foreground notification; it runs
            // before the result is posted under the same id, so that removal cannot hide the
            // result.
            checkForStopConditions();

            Notification notification = createActionNotification(action, countError == 0);

            if (notification != null) {
                mNotifyManager.notify(PushService.NOTIFICATION_ID, notification);
            }

            return true;
        }
        else {
            Notification notification = createProgressNotification(action, progressSum, progressMax);

            if (notification != null) {
                mNotifyManager.notify(PushService.NOTIFICATION_ID, notification);
            }
            return false;
        }
    }

    /**
     * The bar is cleared and the notification dismisses itself on tap; a null builder from the
     * action means no result notification.
     */
    protected Notification createActionNotification(Action action, boolean success) {
        NotificationCompat.Builder builder = action.createActionNotification(success);
        if(builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(0, 0, false);
            builder.setAutoCancel(true);
            return builder.build();
        }
        return null;
    }

    /**
     * Called only on paths where isEnabled was true, so pushHandler is set.
     */
    protected Notification createOfflineNotification() {
        NotificationCompat.Builder builder = pushHandler.createOfflineNotification();
        if(builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(0, 0, false);
            return builder.build();
        }
        return null;
    }

    /**
     * The notification of startForeground: the handler's waiting notification, else a plain one
     * with the channel's name, so there is always one.
     */
    protected Notification createForegroundNotification() {
        Notification notification = pushHandler != null ? createWaitingNotification() : null;
        if (notification == null) {
            // Fallback with the system download icon and an indeterminate bar, so startForeground
            // always gets a notification.
            notification = new NotificationCompat.Builder(this, getChannelId())
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(StringResources.autoDownloadNotificationChannelName))
                    .setProgress(1000, 0, true)
                    .build();
        }
        return notification;
    }

    /**
     * Indeterminate bar, since nothing is known yet about the amount of work.
     */
    protected Notification createWaitingNotification() {
        NotificationCompat.Builder builder = pushHandler.createWaitingNotification();
        if(builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(1000, 0, true);
            return builder.build();
        }
        return null;
    }

    /**
     * Determinate bar: progressMax is 1000 per document and progressSum comes from updateProgress.
     */
    protected Notification createProgressNotification(Action action, int progressSum, int progressMax) {
        NotificationCompat.Builder builder = action.createProgressNotification();
        if(builder != null) {
            builder.setChannelId(getChannelId());
            builder.setProgress(progressMax, progressSum, false);
            return builder.build();
        }

        return null;
    }

    /**
     * A queued unit of auto-download work; its identity is the id plus its creation time, so two
     * actions with the same id made in different milliseconds are different entries.
     */
    public abstract static class Action {

        public Action(String id, boolean pushConsumed) {
            this.id = id;
            // Creation time; tryStart runs the action only on an app state initialised at or after
            // it.
            this.startedAt = App.get().getCurrentTimeMillis();
            this.pushConsumed = pushConsumed;
        }

        /**
         * Whether the push that created this action counts as handled; processPush returns it.
         */
        private boolean pushConsumed;
        private final String id;
        private long startedAt;
        private ActionRunner runner;
        /**
         * Filled by ActionRunner.doInBackground from getDocuments; its indexes match the runner's
         * progress, downloaders and listener arrays.
         */
        protected Document[] documents;


        public final boolean isPushConsumed() {
            return pushConsumed;
        }

        /**
         * Example: an action made at t=1000 is refused by a state initialised at t=900 and stays
         * queued; a state initialised at t=1200 without error starts a runner and returns true.
         */
        public final boolean tryStart(AutoDownloadService service, AppState appState) {
            if (!appState.hasError() && appState.getInitTimeMillis() >= startedAt) {
                runner = new ActionRunner(service, this, appState);
                runner.start();
                return true;
            }
            else {
                return false;
            }
        }

        public void onPreRun(AppState appState) {
            // do nothing
        }

        public String getName() {
            return this.getClass().getSimpleName();
        }

        public abstract Document[] getDocuments(AppState appState);

        public void onPostRun(AppState appState) {
            // do nothing
        }

        public abstract NotificationCompat.Builder createActionNotification(boolean success);

        public abstract NotificationCompat.Builder createProgressNotification();

        /**
         * XOR of the id's hash with the low 32 bits of the creation time; it uses the same two
         * fields as equals, so equal actions hash alike.
         */
        public int hashCode() {
            int hCode = this.id.hashCode();
            int hCTime = (int)(this.startedAt & 4294967295L);
            return hCTime ^ hCode;
        }

        /**
         * Equal only for the same concrete class with the same creation time and id.
         */
        public boolean equals(Object otherObj) {
            if (this == otherObj) return true;
            if (otherObj == null || getClass() != otherObj.getClass()) {
                return false;
            }

            Action other = (Action)otherObj;
            return !(this.startedAt != other.startedAt || !this.id.equals(other.id));

        }
    }

    /**
     * Runs one action: progress[i] holds document i on a 0 to 1000 scale or -1 for failed, and a
     * non-null downloaders[i] marks a page-by-page document whose progress comes from
     * PdfPPDService instead of zip events.
     */
    public static class ActionRunner extends AppAsyncTask implements EventReceiver {

        public ActionRunner(AutoDownloadService service, Action action, AppState appState) {
            this.action = action;
            this.service = service;
            this.appState = appState;
        }

        protected AutoDownloadService service;
        protected Action action;
        protected AppState appState;
        protected int[] progress;
        protected ZipDownload[] downloaders;
        protected PpdProgressListener[] ppdListeners;



        /**
         * Falls back to the app's current state when none was given; a missing state or an
         * onPreRun failure is only logged.
         */
        @Override
        protected final void onPreExecute() {
            try {
                if (this.appState == null) {
                    this.appState = App.get().getAppState();
                }
                if (this.appState != null) {
                    action.onPreRun(this.appState);
                    Logger.log(TAG, action.getName() + ".preRunAction(" + this.appState + ") OK");
                }
                else {
                    throw new IllegalStateException("no AppState!");
                }
            }
            catch (Throwable t) {
                Logger.logError(TAG, action.getName() + ".preRunAction(" + this.appState + ") EX", t);
            }
        }



        /**
         * Starts or resumes each accessible document's download and reports at once for documents
         * that are already complete or failed. Returns true when all were handled without
         * exception, even if some documents failed; false only when something threw.
         */
        @Override
        protected final Boolean doInBackground() {
            try {
                action.documents = action.getDocuments(appState);

                if (action.documents != null) {
                    // All three arrays have one slot per document, and index i ties them together.
                    downloaders = new ZipDownload[action.documents.length];
                    ppdListeners = new PpdProgressListener[action.documents.length];
                    progress = new int[action.documents.length];
                    Arrays.fill(progress, 0);

                    for (int i=0; i<action.documents.length; ++i) {
                        Document doc = action.documents[i];
                        // A document without access is marked -1 below, so it counts as a finished
                        // failure.
                        if (App.get().getAccessManager().hasAccess(doc)) {
                            boolean dlStarted = App.get().startDownload(doc);

                            if(dlStarted) {
                                App.get().getDownloadRegistry().register(doc.getId(), true, App.get().getDownloadContext());
                                EventBus.register("evZipDirDlError", this);
                                // Page-by-page documents report through a PpdProgressListener; zip
                                // documents report through events named by their download key and
                                // "evZipDirReady".
                                if (doc.isPageByPage()) {
                                    Logger.log(TAG, action.getName() + "Download PBP started for: " + doc.toString());
                                    // Set before the listener is built, because the listener's
                                    // constructor reads this entry's target directory.
                                    downloaders[i] = App.get().getDownload(doc);
                                    ppdListeners[i] = new PpdProgressListener(service, i);
                                }
                                else {
                                    Logger.log(TAG, action.getName() + "Download started for: " + doc.toString());
                                    EventBus.register(doc.getDownloadKey(), this);
                                    EventBus.register("evZipDirReady", this);
                                }
                            } else {
                                ZipDownload dlTask = App.get().getDownload(doc);
                                int zipDlStatus = dlTask.getState();
                                // When no new download started and the existing task is DONE,
                                // page-by-page documents resume through PdfPPDService and zip
                                // documents count as complete.
                                if(zipDlStatus == ZipDownload.DONE) {
                                    // PPD
                                    if (doc.isPageByPage()) {
                                        downloaders[i] = dlTask;
                                        ppdListeners[i] = new PpdProgressListener(service, i);
                                        boolean allowMobile = isMobileNetworkAllowed();
                                        // Resumes page fetching in the finished download's target
                                        // directory, following the mobile-network preference.
                                        PdfPPDService.startDownload(App.get(), dlTask.getTargetDir(), doc.getPpdUrl(), doc.getPpdConfig(), allowMobile, false);
                                    }
                                    // Zip
                                    else {
                                        // 1000 is full progress for one document.
                                        progress[i] = 1000;
                                        service.updateProgress(action, progress);
                                    }

                                } else {
                                    Logger.log(TAG, action.getName() + "failed to download zip for " + doc.toString());
                                    // Counts as failed, so the action can still finish.
                                    progress[i] = -1;
                                    service.updateProgress(action, progress);
                                }
                            }
                            Logger.log(TAG, "Action.doInBackground -> downloadDoc( " + dlStarted + " ): " + doc.getTitle() + " " + doc.getDateLabel());
                        }
                        else {
                            Logger.log(TAG, "Action.doInBackground -> NO ACCESS: " + doc.getTitle() + " " + doc.getDateLabel());
                            progress[i] = -1;
                            service.updateProgress(action, progress);
                        }
                    }
                }
                // With no documents, updateProgress gets an empty array and the action finishes at
                // once (0 of 0). A null document array leaves progress null, hence the empty
                // array.
                if (action.documents == null || action.documents.length == 0) {
                    if (progress == null) {
                        progress = new int[0];
                    }
                    service.updateProgress(action, progress);
                }

                Logger.log(TAG, action.getName() + ".runAction(" + appState + ") OK");
                return true;

            }
            catch (Throwable t) {
                Logger.logError(TAG, action.getName() + ".runAction(" + appState + ") EX", t);
                return false;
            }
        }

        /**
         * Runs the action's hook after the background step; a failure is only logged.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            try {
                action.onPostRun(appState);
                Logger.log(TAG, action.getName() + ".postRunAction(" + appState + ") OK");
            }
            catch (Throwable t) {
                Logger.logError(TAG, action.getName() + ".postRunAction(" + appState + ") EX", t);
            }
        }

        /**
         * Handles three kinds of event: a ready zip directory, a zip error, and an event named by
         * a document's download key. The result says whether to stay registered.
         */
        @Override
        public boolean onEvent(String event, Object el) {

            boolean keepRegistered = true;

            Logger.log(TAG, "ActionRunner.uiEvent( " + event + " )");

            if(event.equals("evZipDirReady")) {
                ZipDownload zipDownload = (ZipDownload)el;

                for (int i=0; i<action.documents.length; ++i) {
                    Document doc = action.documents[i];
                    if (doc.getDownloadKey().equals(zipDownload.getKey())) {
                        // Progress scaled to 0..1000; the runner stays registered until its
                        // document reaches 1000 or the service stops.
                        int progCurrent = zipDownload.getProgress(1000);
                        progress[i] = zipDownload.getProgress(1000);
                        service.updateProgress(action, progress);
                        keepRegistered = service.running && progCurrent < 1000;

                        Logger.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                return service.running;
            }
            else if(event.equals("evZipDirDlError")){

                ZipDownload zipDownload = (ZipDownload)el;

                for (int i=0; i<action.documents.length; ++i) {
                    Document doc = action.documents[i];
                    if (doc.getDownloadKey().equals(zipDownload.getKey())) {
                        progress[i] = -1;
                        boolean done = service.updateProgress(action, progress);
                        // The listener of a page-by-page document is disposed only when the whole
                        // action has finished.
                        if(done && ppdListeners != null && ppdListeners[i] != null) {
                            ppdListeners[i].dispose();
                        }
                        keepRegistered = service.running && !done;

                        Logger.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                        return keepRegistered;
                    }
                }
                // The error concerns none of this action's documents; stay registered while the
                // service runs.
                keepRegistered = service.running;
                Logger.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                return keepRegistered;
            }

            // Document Event
            for (int i=0; i<action.documents.length; ++i) {
                Document doc = action.documents[i];
                if (doc.getDownloadKey().equals(event)) {
                    ZipDownload zipDownload = (ZipDownload)el;
                    if (downloaders[i] == null) {
                        int progCurrent = zipDownload.getProgress(1000);
                        progress[i] = zipDownload.getProgress(1000);
                        service.updateProgress(action, progress);
                        keepRegistered = service.running && progCurrent < 1000;

                    }
                    else {
                        int progCurrent = zipDownload.getProgress(1000);
                        progress[i] = progCurrent;
                        service.updateProgress(action, progress);
                        keepRegistered = service.running && progCurrent < 1000;
                    }
                    Logger.log(TAG, "ActionRunner.uiEvent( " + event + " ) keepRegistered: " + keepRegistered);
                    return keepRegistered;
                }
            }
            Logger.log(TAG, "ActionRunner.uiEvent( " + event + " ) -> nothing matched, keepRegistered: false");
            // No document matched, so this registration is dropped.
            return false;
        }

        /**
         * Tracks one page-by-page document, the one at index; its broadcast receiver is registered
         * in the constructor and removed by dispose.
         */
        class PpdProgressListener implements PdfPPDService.PdfPpdListener {
            PdfPPDService.PPDBroadcastReceiver receiver;
            protected int completedCount = 0;
            protected int index;

            PpdProgressListener(Context context, int index) {
                this.index = index;
                // Registered with the service as context; dispose unregisters it from the same
                // service.
                this.receiver = PdfPPDService.registerListener(context, downloaders[index].getTargetDir(), this);
            }

            public void dispose() {
                try {
                    service.unregisterReceiver(this.receiver);
                }
                catch (Throwable tr) {
                    Logger.logError(TAG, "ActionRunner.DocPPDListener( " + index + " ).dispose() EX", tr);
                }
            }

            @Override
            public void onPpdUpdate(int totalBytes, int lastUpdatedIndex, boolean[] downloadComplete) {

                int completedCountNew = 0;
                try {
                    // completedCount counts updates for pages not marked complete; below these are
                    // treated as failures.
                    if(lastUpdatedIndex >= 0 && downloadComplete[lastUpdatedIndex] == false) {
                        ++completedCount;
                    }

                    for(int i=0; i < downloadComplete.length; i++) {
                        if(downloadComplete[i]) {
                            completedCountNew++;
                        }
                    }

                    // Example: 3 of 4 pages complete gives 750. An empty array throws on the
                    // division; that is caught and progress[index] keeps its value.
                    int progressNew = (completedCountNew * 1000) / downloadComplete.length;

                    progress[index] = progressNew;
                }
                catch (Throwable tr) {
                }

                // Example: with 10 pages, 8 complete and 2 counted updates, 2 + 8 = 10, so all is
                // done, and because completedCount > 0 the document is marked -1. A report with a
                // negative index and all pages complete is also done.
                boolean isAllDone = completedCount + completedCountNew == downloadComplete.length || (lastUpdatedIndex < 0 && completedCountNew == downloadComplete.length);
                if (isAllDone && completedCount > 0) {
                    // error -> indicate it in notification
                    progress[index] = -1;
                }

                boolean didFinish = service.updateProgress(action, progress);
                if (didFinish || progress[index] == 1000 || isAllDone) {
                    // The thrown exception, as its message says, is how this listener asks to stop
                    // getting updates once the action or this document has finished.
                    throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }
        }
    }


    /**
     * Static and shared by all instances; setting null turns auto-download off.
     */
    public static void setPushHandler(AutoDownloadHandler pushHandler) {
        AutoDownloadService.pushHandler = pushHandler;
    }

    /**
     * From Android O the channel is built once per instance with the handler's importance, or high
     * when no handler is set, and registered with the system. Earlier versions have no channels,
     * and the builder gets the "miscellaneous" id.
     */
    public String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationChannel != null) {
                return notificationChannel.getId();
            }

            CharSequence name = App.get().getString(StringResources.autoDownloadNotificationChannelName);
            String description = App.get().getString(StringResources.autoDownloadNotificationChannelDescription);
            int importance = pushHandler != null ? pushHandler.getChannelImportance() : NotificationManager.IMPORTANCE_HIGH;

            notificationChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CH_ID, name, importance);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            NotificationManager mNotifyManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.createNotificationChannel(notificationChannel);
            return notificationChannel.getId();
        }
        else {
            return "miscellaneous";
        }
    }

    /**
     * Supplies the app-specific parts: a null action means the push is not for auto-download, and
     * a null builder means that notification is skipped or replaced by the fallback.
     */
    public interface AutoDownloadHandler {
        Action createActionForPush(Map<String,String> push, JSONObject payload);
        int getChannelImportance();
        NotificationCompat.Builder createWaitingNotification();
        NotificationCompat.Builder createOfflineNotification();
    }
}
