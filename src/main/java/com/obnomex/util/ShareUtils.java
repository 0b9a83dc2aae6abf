/*
 * Builds a send intent typed message/rfc822, which e-mail apps handle, checks that some app can
 * take it, and shows a chooser titled by a string resource.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;

import app.resources.string.StringResources;

/**
 * Hands content to other apps for sharing.
 */
public class ShareUtils {

    /**
     * Lets the user pick an e-mail app to send subject and body (HTML) with. Throws
     * ActivityNotFoundException when no app on the device can send it.
     */
    public static void shareByEmail(Activity activity, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            // The HTML body goes in as styled text from Html.fromHtml rather than as markup.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }
        // Checked before the chooser opens, so the caller learns through the exception that
        // nothing on the device can send it.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException("no app sends e-mail");
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringResources.share_mail_choose_app)));
    }
}
