/*
 * Answers by asking the package manager for the activity's info and treating NameNotFoundException
 * as not declared.
 */
package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about the app's own manifest.
 */
public class ManifestHelper {

    /** Whether the manifest declares activityClass as an activity of this app. */
    public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        try {
            // Flags 0 asks for no extra data; only whether the lookup succeeds matters.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
