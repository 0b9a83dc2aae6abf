package com.obnomex.epaper.menu;

/**
 * Hook for supplying dependencies to a MenuMainFragment instance.
 */
public interface MenuAttachListener {
    default void inject(MenuMainFragment fragment) {
        onAttached(fragment);
    }

    void onAttached(MenuMainFragment fragment);
}
