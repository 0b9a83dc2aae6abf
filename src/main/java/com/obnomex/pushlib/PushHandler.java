/*
 * Consumes the flag that PushService puts on the main activity's intent. The extra is removed
 * before the intent is handed on, so a second call with the same intent object returns false and
 * does not report the tap again.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.p4p.messages.InAppMessages;

/**
 * Handles the push a notification opened the app with: its tap is confirmed to the server once
 * (InAppMessages.handleIntent, by the message's "acction" data).
 */
public class PushHandler {

    /** Handles the push activity was opened with, if any; true when there was one. */
    public static boolean handlePendingPush(Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        // A null activity, a missing intent or an intent without the flag all count as no push.
        if (intent == null || !intent.getBooleanExtra(PushService.EXTRA_FROM_PUSH, false)) {
            return false;
        }
        intent.removeExtra(PushService.EXTRA_FROM_PUSH);
        InAppMessages.getInstance().handleIntent(activity, intent);
        return true;
    }
}
