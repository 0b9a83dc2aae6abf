/*
 * Reports whether the app has document downloads in progress.
 */
package com.obnomex.util.net.zip;

import com.obnomex.p4p.App;

/**
 * The app's document downloads (App.getDownload) seen as a whole.
 */
public class ZipDownloadManager {

    /** True when no download is queued or loading. */
    public static boolean isIdle() {
        // When no App exists yet, nothing can be downloading, so this counts as idle.
        return App.get() == null || !App.get().isDownloading();
    }
}
