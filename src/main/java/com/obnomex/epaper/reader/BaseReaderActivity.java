package com.obnomex.epaper.reader;

import android.content.Context;

import com.obnomex.pdf.PdfReaderActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

/**
 * Builds its component lazily and injects into itself once, when the context becomes available.
 */
abstract class BaseReaderActivity extends PdfReaderActivity implements f.a.c.b_2 {
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    BaseReaderActivity() {
        setupInjection();
    }

    // Injects the activity once its context becomes available
    private void setupInjection() {
        P(new androidx.activity.k.b_2() {
            @Override
            public void a(Context context) {
                inject();
            }
        });
    }

    /**
     * Double-checked locking. The field is volatile so another thread never sees a partly
     * constructed manager.
     */
    public final ActivityComponentManager getComponentManager() {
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
        // The flag stops a repeated context callback from injecting twice.
        if (!injected) {
            injected = true;
            ReaderComponent component = (ReaderComponent) g();
            // The result is cast to RZPdfReaderActivity, so any other runtime type throws
            // ClassCastException.
            component.injectActivity((RZPdfReaderActivity) f.a.c.d_2.a(this));
        }
    }

    @Override
    public final Object g() {
        return getComponentManager().generatedComponent();
    }
}
