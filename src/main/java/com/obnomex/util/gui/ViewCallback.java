package com.obnomex.util.gui;

/**
 * A view that shows progress while work for it runs.
 */
public interface ViewCallback {

    void showProgress();

    void hideProgress();
}
