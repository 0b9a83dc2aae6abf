/*
 * Flattens each push's extras to a string map and offers it to the auto download first. Otherwise
 * it passes the map to the subclass and, for a non-empty text while the app is in the background,
 * shows a notification. The notification's intent copies every value of the push and adds
 * EXTRA_FROM_PUSH, which PushHandler later reads and removes. Each start ends with stopSelf for
 * its own start id and START_NOT_STICKY, so the service is not restarted without a new push.
 */
package com.obnomex.pushlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.autodownload.AutoDownloadService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The service a push message is delivered to: an intent whose extras carry the message (the text
 * under "message", further string values beside it, structured data as JSON under "payload").
 * A push the auto download takes (AutoDownloadService.processPush) goes no further; any other is
 * handled by the app's subclass in onPushMessage, and unless the app is in the foreground, a
 * notification shows the text and opens the main activity with the message's extras.
 */
public abstract class PushService extends Service {

    /** Id of the notification the push library shows (also used by the auto download). */
    public static final int NOTIFICATION_ID = 4711;
    /** Extra with the text of the message. */
    public static final String EXTRA_MESSAGE = "message";
    /** Extra with the message's structured data (JSON). */
    public static final String EXTRA_PAYLOAD = "payload";
    /** Marks the main activity's intent as opened from a push notification (see PushHandler). */
    public static final String EXTRA_FROM_PUSH = "pushlib_fromPush";

    /** The notification channel of push messages. */
    public static final String CHANNEL_ID = "push";

    public abstract Class<?> getMainActivityClass();

    public abstract String getAppName(Context ctx);

    public abstract int getNotificationIcon();

    /**
     * Consulted only when a notification would be shown; onPushMessage runs either way.
     */
    public abstract boolean isAppInForeground();

    /** A push message arrived: msg is its text (may be null), payload all its values. */
    public abstract void onPushMessage(String msg, Map<String, String> payload);

    /** The structured data of a push (its "payload" value as JSON), or null when it has none. */
    public static JSONObject parsePayload(Map<String, String> push) {
        // A null map, a missing or empty value, or text that is not a JSON object all give null.
        String payload = push != null ? push.get(EXTRA_PAYLOAD) : null;
        if (payload == null || payload.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(payload);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty map, and the push is then ignored.
        Map<String, String> push = toMap(intent != null ? intent.getExtras() : null);
        // A push the auto download takes (it starts a download, or follows one closely) shows the
        // auto download's notifications instead.
        if (!push.isEmpty() && !AutoDownloadService.processPush(push)) {
            String msg = push.get(EXTRA_MESSAGE);
            onPushMessage(msg, push);
            if (msg != null && msg.length() > 0 && !isAppInForeground()) {
                showNotification(msg, push);
            }
        }
        // Stopping with this start's id leaves the service running if a newer push arrived
        // meanwhile, until that start finishes too.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The string values of extras. */
    protected static Map<String, String> toMap(Bundle extras) {
        Map<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Non-string extras become their String.valueOf text; null values are left out, so
                // their keys read as absent.
                if (value != null) map.put(key, String.valueOf(value));
            }
        }
        return map;
    }

    protected void showNotification(String msg, Map<String, String> push) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // With notifications disabled nothing is built, not even the channel.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        String appName = getAppName(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once and named after the app; an existing channel keeps the
            // settings the user gave it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        Intent open = new Intent(this, getMainActivityClass());
        for (Map.Entry<String, String> e : push.entrySet()) {
            open.putExtra(e.getKey(), e.getValue());
        }
        open.putExtra(EXTRA_FROM_PUSH, true);
        // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP brings an existing
        // main activity to the front with the new intent.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification's extras replace
        // those of the previous pending intent.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(appName)
                .setContentText(msg)
                .setTicker(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(content)
                .setAutoCancel(true);
        // The fixed id makes a newer push replace the notification shown before instead of adding
        // another one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
