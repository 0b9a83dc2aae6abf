/*
 * Single shared instance with one helper that asks for the notification permission when the
 * platform needs it. Below Android 13 it does nothing, because posting notifications needs no
 * runtime permission there. From 13 on it asks only while the permission is not granted, and the
 * answer reaches the activity under REQUEST_CODE_NOTIFICATIONS.
 */
package com.obnomex.pushlib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Helpers around push on the device: the notification permission.
 */
public class PushUtil {

    /** Request code of the permission request (the activity gets it in onRequestPermissionsResult). */
    public static final int REQUEST_CODE_NOTIFICATIONS = 4712;

    private static final PushUtil instance = new PushUtil();

    public static PushUtil getInstance() {
        return instance;
    }

    /** Asks the user to allow notifications (Android 13 on) unless that is already allowed. */
    public void requestPushPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATIONS);
        }
    }
}
