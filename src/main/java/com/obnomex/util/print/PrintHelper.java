/*
 * Sends a bitmap or a WebView's content to the system print dialog. Bitmaps go through
 * androidx.print's helper with the chosen scale mode; web content goes through the PrintManager
 * with a print adapter made by the WebView.
 */
package com.obnomex.util.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Prints pages and articles through the system's print framework (androidx.print for bitmaps).
 */
public class PrintHelper {

    /** Whether the device can print. */
    public static boolean isAvailable() {
        return androidx.print.PrintHelper.systemSupportsPrint();
    }

    /**
     * Prints bitmap as job jobName; scaleMode is androidx.print.PrintHelper's SCALE_MODE_FIT (1)
     * or SCALE_MODE_FILL (2).
     */
    public static void print(String jobName, Bitmap bitmap, Activity activity, int scaleMode) {
        // The androidx helper needs the activity to open the print dialog; the scale mode must be
        // set before printBitmap, because printBitmap starts the job.
        androidx.print.PrintHelper helper = new androidx.print.PrintHelper(activity);
        helper.setScaleMode(scaleMode);
        helper.printBitmap(jobName, bitmap);
    }

    /** Prints what webView shows as job jobName. */
    public static void print(String jobName, Activity activity, WebView webView) {
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // jobName names both the print job and the document; the attributes are left empty, so
        // paper and other choices come from the print dialog.
        manager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
    }
}
