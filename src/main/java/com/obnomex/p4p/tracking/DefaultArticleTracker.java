/*
 * Times how long each article stays shown. Showing a new index closes the previous article and
 * starts the clock. Pausing reports the open article's duration through onArticleRead, which
 * subclasses override.
 */
package com.obnomex.p4p.tracking;

import android.util.Log;

/**
 * Measures how long each article is read and logs it when the user moves on.
 */
public class DefaultArticleTracker implements ArticleTracker {

    private static final String TAG = "ArticleTracker";

    /**
     * -1 means no article is open.
     */
    protected int currentIndex = -1;
    protected long openedAtMillis;

    @Override
    public void onArticleShown(int index) {
        // Repeated calls for the same article keep its original start time.
        if (index == currentIndex) return;
        onArticlePaused();
        currentIndex = index;
        openedAtMillis = System.currentTimeMillis();
    }

    @Override
    public void onArticlePaused() {
        if (currentIndex >= 0) {
            onArticleRead(currentIndex, System.currentTimeMillis() - openedAtMillis);
        }
        // Reset after reporting, so a second pause reports nothing.
        currentIndex = -1;
    }

    /** The article at index was read for durationMillis. */
    protected void onArticleRead(int index, long durationMillis) {
        Log.d(TAG, "article " + index + " read for " + durationMillis + " ms");
    }
}
