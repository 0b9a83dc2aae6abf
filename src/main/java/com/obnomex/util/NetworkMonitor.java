package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.obnomex.events.EventBus;

/**
 * Receives connectivity broadcasts and reposts each relevant change as
 * "evNetworkMonitorStatusUpdate" with the current NetworkType. There is one shared instance,
 * created by initialize(); until then getInstance() returns null.
 */
public class NetworkMonitor extends BroadcastReceiver {

    private static Context appContext;
    private static NetworkMonitor instance;

    /**
     * Class NetworkType - enum
     */
    public static enum NetworkType {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    public static interface StatusChecker {
        /**
         * Checks if connectivity is available.
         *
         * @param type   the type of network connectivity
         * @param extras the underlying network information
         * @return True if connected, false otherwise.
         */
        boolean isAvailable(NetworkType type, NetworkInfo extras);

        /**
         * Returns if there is a network connection. It
         * allows applications to override or expand the definition of a
         * network connection.
         *
         * @param type   the type of network connectivity
         * @param extras the underlying network information
         * @return True if connected, false otherwise
         */
        boolean isConnected(NetworkType type, NetworkInfo extras);
    }

    /**
     * Default status checker - treats the end user as connected
     * whenever any network type was detected.
     */
    class DefaultStatusChecker implements StatusChecker {

        /**
         * By default "available" and "connected" give the same answer. Assigning another
         * StatusChecker to statusChecker lets the two differ.
         */
        @Override
        public boolean isAvailable(NetworkType type, NetworkInfo extras) {
            return isConnected(type, extras);
        }

        @Override
        public boolean isConnected(NetworkType type, NetworkInfo extras) {
            return NetworkType.NONE != type;
        }

    }

    /**
     * Default status checker for network monitor
     */
    protected StatusChecker statusChecker;

    //Forbid objects instance
    protected NetworkMonitor () {
        // appContext must already be set here. initialize() assigns it before constructing, so it
        // must not be reordered. The receiver is registered on the application context, so it
        // outlives any single activity.
        // Only the system sends this broadcast, so the receiver is not exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(this, buildIntentFilter());
        }
        statusChecker = new DefaultStatusChecker();
    }

    /**
     * Get the shared instance, null before initialize was called
     */
    public static NetworkMonitor getInstance () {
        return instance;
    }

    private IntentFilter buildIntentFilter () {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Translates the networkInfo from connectivity manager to network type.
     *
     * @param networkInfo the networkInfo to read from
     * @return the network type based on the networkInfo
     */
    private NetworkType toNetworkType (NetworkInfo networkInfo) {
        // A network that is present but not yet connected counts as NONE, whatever its type.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkType.NONE;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType.ETHERNET;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
            return NetworkType.BLUETOOTH;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.MOBILE;
        }
        // Any transport not matched above, such as VPN, is reported as OTHER.
        return NetworkType.OTHER;
    }

    /**
     * Initialize the Network status monitor
     * Global context registered
     *
     * @param context open-context according to the current running app.
     */
    public static void initialize (Context context) {
        // The monitor belongs to the running application: later calls from it neither replace the
        // monitor nor create a second receiver. A new application object gets a monitor of its own.
        if (appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            instance = null;
        }

        if (instance == null) {
            instance = new NetworkMonitor();
        }
    }

    /**
     * Translates the type of the network instance.
     *
     * @param type the type of the network instance to
     * @return the text representation of the network type
     */
    public static String typeName (NetworkType type) {
        switch (type) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            // OTHER and any constant added to the enum later fall through to "OTHER".
            default:
                return "OTHER";
        }
    }

    protected ConnectivityManager getConnectivityManager () {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Run time network type
     *
     * @return NetworkMonitor.NetworkType
     */
    public NetworkType getNetworkType () {
        // Works only after initialize(). getConnectivityManager() reads the static appContext.
        ConnectivityManager mgr = getConnectivityManager();
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return toNetworkType(info);
    }

    /**
     * Checks if the device is online
     *
     * @return true if online, false otherwise
     */
    public boolean isConnected () {
        ConnectivityManager mgr = getConnectivityManager();
        NetworkInfo info = mgr.getActiveNetworkInfo();
        // The decision is delegated, so a replaced statusChecker changes this result even though
        // the type is computed here.
        return statusChecker.isConnected(toNetworkType(info), info);
    }

    /**
     * Checks if the device is connected
     *
     * @return true if connected, false otherwise
     */
    public boolean isAvailable () {
        ConnectivityManager mgr = getConnectivityManager();
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return statusChecker.isAvailable(toNetworkType(info), info);
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // Throwable is caught so a failure while handling the broadcast is only logged and never
        // propagates out of onReceive.
        try {
            //Ignore broadcasts other than the connectivity change
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.log("NetworkMonitor", "Invalid broadcast received: "+intent.getAction());
                return;
            }
            //Get the connectivity manager
            ConnectivityManager mgr = getConnectivityManager();
            //Fetch the active network info
            NetworkInfo inf = mgr.getActiveNetworkInfo();
            //If the device is connected to any one of the network type or no connectivity
            if (inf == null || inf.isConnected() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                // The event is posted when there is no active network, when the active one is
                // connected, or when the broadcast says connectivity is gone. A network that is
                // still connecting or disconnecting posts nothing. The type is read again here, so
                // a NONE update is possible.
                NetworkType t = getNetworkType();
                Logger.log("NetworkMonitor", "NETWORK_STATUS_UPDATE: "+typeName(t));
                EventBus.post("evNetworkMonitorStatusUpdate", t);
            }
        } catch (Throwable e) {
            Logger.logError("NetworkMonitor", "Error handling nm broadcast", e);
        }
    }

}
