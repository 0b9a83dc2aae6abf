package com.obnomex.p4p.tracking;

/**
 * Told which article of the article view the user reads.
 */
public interface ArticleTracker {

    /** The article at index is shown now. */
    void onArticleShown(int index);

    /** The article view is left or paused. */
    void onArticlePaused();
}
