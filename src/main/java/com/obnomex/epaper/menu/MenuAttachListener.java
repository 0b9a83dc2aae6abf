package com.obnomex.epaper.menu;

/**
 * Hook for supplying dependencies to a MenuFragment2 instance.
 */
public interface MenuAttachListener {
    default void inject(MenuFragment2 fragment) {
        onAttached(fragment);
    }

    void onAttached(MenuFragment2 fragment);
}
