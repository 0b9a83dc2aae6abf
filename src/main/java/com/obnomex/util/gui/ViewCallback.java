/*
 * Lets a view react while work runs for it: by default, showing progress disables input and hiding
 * progress enables it again, and the input methods themselves do nothing.
 */
package com.obnomex.util.gui;

/**
 * A view that shows progress while work for it runs. A view that rather locks its input while the
 * work runs implements disableInput/enableInput.
 */
public interface ViewCallback {

    default void showProgress() {
        disableInput();
    }

    default void hideProgress() {
        enableInput();
    }

    default void disableInput() {
    }

    default void enableInput() {
    }
}
