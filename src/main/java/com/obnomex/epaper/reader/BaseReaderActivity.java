/*
 * Wires dependency injection into a PDF reader activity. The constructor registers a listener that
 * injects once a context exists. The component manager is built lazily on first request. Injection
 * casts this activity to RZPdfReaderActivity, so the concrete activity must be one.
 */
package com.obnomex.epaper.reader;

import android.content.Context;

import com.obnomex.pdf.PdfReaderActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

abstract class BaseReaderActivity extends PdfReaderActivity implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    /**
     * Volatile so the unlocked null check in getComponentManager sees a fully built manager.
     */
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    BaseReaderActivity() {
        setupInjection();
    }

    // Injects the activity once its context becomes available
    private void setupInjection() {
        addOnContextAvailableListener(new androidx.activity.contextaware.OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    public final ActivityComponentManager getComponentManager() {
        // Double-checked locking: the lock is taken only while the manager is still null, and the
        // second check stops two threads each creating one.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        // The flag keeps a repeated context callback from injecting twice.
        if (!injected) {
            injected = true;
            ReaderComponent component = (ReaderComponent) generatedComponent();
            component.injectActivity((RZPdfReaderActivity) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }
}
