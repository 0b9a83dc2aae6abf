/*
 * Gives code outside the menu package a way to set the fragment's consent manager field directly.
 */
package com.obnomex.epaper.menu;

import com.obnomex.epaper.consent.ConsentManager;

public final class MenuCmpBinder {
    public static void setCmpManager(MenuMainFragment fragment, ConsentManager cmpManager) {
        fragment.cmpManager = cmpManager;
    }
}
