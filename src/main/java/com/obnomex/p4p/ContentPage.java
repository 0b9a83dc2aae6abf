/*
 * Lets a screen hand out a Navigator, so lists holding only bookmark references can open content
 * through the screen that shows it.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.cloud.CloudBookmark;

/**
 * A screen that shows the app's content and can open what the user picks elsewhere, such as a
 * bookmark in the search results.
 */
public interface ContentPage {

    /** Opens content on behalf of lists that only hold references to it. */
    interface Navigator {
        /** Opens the bookmarked page or article; false when it could not be opened. */
        boolean openBookmark(CloudBookmark bookmark);
    }

    Navigator getNavigator();
}
