package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.obnomex.util.AppInfos;

/**
 * Counts this app's started components through broadcasts delivered only within its own package,
 * and reports the start and stop of the whole app to App. onAppStarted fires when the app leaves
 * idle; onAppStopped fires once, when stopDelayMs has passed and the count is still at zero or
 * below.
 */
public class GlobalAppMonitor extends BroadcastReceiver {
    
    private static final String TAG = GlobalAppMonitor.class.getSimpleName();
    
    //--------------------------------------------------------------------------
    public static int stopDelayMs = 10*1000;
    
    //--------------------------------------------------------------------------
    private static Context appContext;
    private static GlobalAppMonitor instance;
    private boolean idle = true;
    private int activeCmpCount = 0;

    //--------------------------------------------------------------------------
    protected GlobalAppMonitor() {
        // Registers itself on construction, so appContext must already be set; init sets it before
        // it creates the instance.
        // The broadcasts come from this app only (see createMonitorIntent): not exported. Before
        // Android 13 the receiver takes them only from senders with the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(this, createIntentFilter(), appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    
    //--------------------------------------------------------------------------
    public static void notifyComponentStart(Context context) {
        Intent intent = createMonitorIntent(context);
        intent.putExtra("componentStart", true);
        context.sendBroadcast(intent);
    }
    
    //--------------------------------------------------------------------------
    public static void notifyComponentStop(Context context) {
        Intent intent = createMonitorIntent(context);
        intent.putExtra("componentStop", true);
        context.sendBroadcast(intent);
    }
       
    //--------------------------------------------------------------------------
    private static Intent createMonitorIntent(Context context) {
        Intent intent = new Intent(getActionName(context));
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        return intent;
    }
    
    //--------------------------------------------------------------------------
    private static String getActionName(Context context) {
        // The action is the package name plus ".GlobalAppMonitor", so the sender and the filter
        // always agree.
        return context.getPackageName()+".GlobalAppMonitor";
    }
    
    //--------------------------------------------------------------------------
    private IntentFilter createIntentFilter() {
        return new IntentFilter(getActionName(appContext));
    }

    //--------------------------------------------------------------------------
    public static void init(Context context) {
        // init is idempotent for the running application. Keeping the application context lets the
        // receiver outlive any single Activity; a new application object gets a monitor of its own.
        if (appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            instance = null;
        }
        if (instance == null)
            instance = new GlobalAppMonitor();
    }
    
    //--------------------------------------------------------------------------
    public static boolean hasActiveComponents() {
        // Before init, this reports no active components.
        if (instance == null)
            return false;
        return instance.activeCmpCount > 0;
    }
    
    //--------------------------------------------------------------------------
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        try {
            if (intent.getBooleanExtra("componentStart", false)) {
                activeCmpCount++;
                
                // onAppStarted runs only when the app leaves idle; further starts just raise the
                // count.
                if (idle && activeCmpCount > 0) {
                    idle = false;
                    App.get().onAppStarted();
                }
            }
            else if (intent.getBooleanExtra("componentStop", false)) {
                activeCmpCount--;
            }
        } catch (Throwable t) {
        } finally {
            Log.i(TAG, "activeCmpCount: "+activeCmpCount);
            // no active components left: schedule the delayed stop check
            if (activeCmpCount <= 0) {
                // Every time the count drops to zero or below, a new delay thread starts. With the
                // default stopDelayMs of 10*1000 = 10 000 ms, a start that arrives within 10 s
                // keeps the app from being reported stopped.
                new StopDelayThread().start();
            }
        }
    }
    
    //--------------------------------------------------------------------------
    private class StopDelayThread extends Thread {
        
        @Override
        public void run() {
            try {
                sleep(stopDelayMs);
            } catch (Throwable t) {
            }
            try {
                // The count is checked again after the sleep, because components may have started
                // meanwhile. Of several delay threads only the first reports the stop: the others
                // find the app idle already.
                synchronized (GlobalAppMonitor.this) {
                    if (activeCmpCount <= 0 && !idle) {
                        idle = true;
                        App.get().onAppStopped();
                    }
                }
            } catch (Throwable t) {
            }
        }
    }
    
    //--------------------------------------------------------------------------
    public static boolean isMainProcess(Context context) {
        return AppInfos.getRunningProcessInfo(context).processName.equals(context.getPackageName());
    }
}
