package com.obnomex.epaper.menu;

/**
 * Hook for supplying dependencies to a MenuFragment2 instance.
 */
public interface MenuAttachListener {
    void inject(MenuFragment2 fragment);

}
