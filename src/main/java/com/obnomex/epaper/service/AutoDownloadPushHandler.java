/*
 * Answers the auto download service's callbacks: for a push it decides whether a download starts
 * and builds its action, and it supplies the channel importance and the two status notifications.
 * createActionForPush checks the trigger first and only then reads the two id arrays, so the
 * payload is not read for other pushes. Both notifications go through createNotification, which
 * gives them the app's name as title, the message as ticker, text and expanded text, and a tap
 * that opens the app without a document.
 */
package com.obnomex.epaper.service;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import app.resources.string.StringResources;
import de.oblelia.epaper.R;

/**
 * Turns a background push ("apps" with content-available 1) into an AutoDownloadAction: the
 * issues named in the payload's "issueIds", else the latest issues of its "regionIds", else the
 * action's own fallbacks. Other pushes are left to the push library. Also builds the service's
 * notifications while it waits for the app and when it finds no usable network.
 */
public class AutoDownloadPushHandler implements AutoDownloadService.AutoDownloadHandler {

    @Override
    public AutoDownloadService.Action createActionForPush(Map<String, String> push, JSONObject payload) {
        // A null result tells the service that this push is not one it should act on.
        if (!AutoDownloadService.isAutoDownloadTriggerPush(push)) {
            return null;
        }
        return new AutoDownloadAction(ids(payload, "issueIds"), ids(payload, "regionIds"));
    }

    /** The whole numbers of the array under name, or null when there is none. */
    private static int[] ids(JSONObject payload, String name) {
        // A null payload is treated like one without the array.
        JSONArray array = payload != null ? payload.optJSONArray(name) : null;
        if (array == null || array.length() == 0) {
            return null;
        }
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            // optInt turns an entry that is not a number into 0, so [3, "x"] gives {3, 0}.
            ids[i] = array.optInt(i);
        }
        return ids;
    }

    @Override
    public int getChannelImportance() {
        return NotificationManager.IMPORTANCE_DEFAULT;
    }

    @Override
    public NotificationCompat.Builder createWaitingNotification() {
        return createNotification(android.R.drawable.stat_sys_download, StringResources.autoDownloadNotifyInitializing);
    }

    /** Says which network is missing: any, or Wi-Fi when mobile data is not allowed. */
    @Override
    public NotificationCompat.Builder createOfflineNotification() {
        int text = AutoDownloadService.isMobileNetworkAllowed() ? StringResources.autoDownloadNotifyInitFailedNoProperNetwork
                : StringResources.autoDownloadNotifyInitFailedNoProperNetworkWiFiOnly;
        // setAutoCancel lets a tap dismiss the offline notice; the waiting notice is built without
        // it.
        return createNotification(R.drawable.ic_stat_name, text).setAutoCancel(true);
    }

    private NotificationCompat.Builder createNotification(int icon, int text) {
        String msg = App.get().getString(text);
        return new NotificationCompat.Builder(App.get(), BaseApp.getInstance().getNotificationChannelId())
                .setSmallIcon(icon)
                .setContentTitle(App.get().getString(R.string.app_name))
                .setTicker(msg)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(App.get().createContentIntent(null));
    }
}
