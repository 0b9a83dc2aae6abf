package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obnomex.p4p.App;

import java.util.List;

/**
 * Helper class providing several functions to determine information and state
 * of installed application. Installed in this context means pure
 * installation of an app without necessarily having been launched before
 */
public class AppInfos {

    /**
     * Information about an application
     */
    public static class AppInfo {
        /**
         * App package name
         */
        private String packageName;
        /**
         * Is the app installed?
         */
        private boolean installed;
        /**
         * Version code, -1 if not referenced
         */
        private long versionCode;
        /**
         * Version name, null if not referenced
         */
        private String versionName;
        /**
         * Intent to launch app
         */
        private Intent launchIntent;

        /**
         * The version starts as code -1 and name null. It is filled in only when package info is
         * found.
         */
        private AppInfo (String packageName, boolean installed, Intent launchIntent) {
            this.packageName = packageName;
            this.installed = installed;
            this.launchIntent = launchIntent;
            this.versionCode = -1;
            this.versionName = null;
        }

        /**
         * Check are there any launching activities matching the intent?
         * Equivalent to getLaunchIntent() != null
         */
        public boolean hasLaunchIntent () {
            return launchIntent != null;
        }

        /**
         * Get the launch intent, if none found, returns null
         */
        public Intent getLaunchIntent () {
            return launchIntent;
        }

        void setVersion (String name, long code) {
            this.versionName = name;
            this.versionCode = code;
        }
    }

    /**
     * Returns an AppInfo for any package name and never throws. If the lookup fails, for example
     * because the package is not installed, the result has installed=false and no launch intent.
     * An installed package can still have a null launch intent when it has no launcher activity.
     */
    public static final AppInfo getAppInfo (Context context, String packageName) {
        PackageManager pkgMgr = context.getPackageManager();
        try {
            PackageInfo pi = pkgMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Intent launchIntent = pkgMgr.getLaunchIntentForPackage(packageName);
            AppInfo ai = new AppInfo(packageName, true, launchIntent);
            if (pi != null) {
                // PackageInfo.versionCode is an int widened to long here.
                ai.setVersion(pi.versionName, pi.versionCode);
            }
            return ai;
        } catch (Throwable e) {
            //swallow
        }
        return new AppInfo(packageName, false, null);
    }

    /**
     * Returns the running-process entry of the calling process, matched by pid. Returns null when
     * no entry matches or when any step throws.
     */
    public static ActivityManager.RunningAppProcessInfo getRunningProcessInfo (Context context) {
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager actvityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInf : procInfos) {
                if (procInf.pid == myPid) {
                    return procInf;
                }
            }
        } catch (Throwable t) {
            //swallow exception
        }
        return null;
    }

    public static final AppInfo getCurrentAppInfo () {
        // Requires App.get() to be non-null.
        return getAppInfo(App.get(), App.get().getPackageName());
    }

}
