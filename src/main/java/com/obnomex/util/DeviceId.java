/*
 * Builds a device identifier by joining the secure Android ID, the device hash from AppSettings,
 * and the build manufacturer, model and device name with dashes. isSameDevice compares two such
 * identifiers part by part and skips the hash part.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.AppSettings;

public class DeviceId {

    protected String deviceId;

    public DeviceId (Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        deviceId += "-" + AppSettings.getInstance().getDeviceHash()//1
                + "-" + Build.MANUFACTURER//2
                + "-" + Build.MODEL//3
                + "-" + Build.DEVICE;//4
    }

    public static boolean isSameDevice (String devId1, String devId2) {
        if (devId1 == null || devId2 == null) {
            return false;
        }
        // Both inputs need at least five dash-separated parts, or the indexing below throws. Parts
        // 0, 2, 3 and 4 must all match for a true result.
        String[] d1 = devId1.split("-");
        String[] d2 = devId2.split("-");
        boolean s0 = d1[0].equals(d2[0]);
        // the device hash part is not compared, only its presence is required
        d1[1].equals(d2[1]);
        boolean s2 = d1[2].equals(d2[2]);
        boolean s3 = d1[3].equals(d2[3]);
        boolean s4 = d1[4].equals(d2[4]);
        return (s0 && s2 && s3 && s4);
    }

    public String getDeviceId () {
        return deviceId;
    }

}
