/*
 * Injects dependencies into MainActivity through a lazily created Hilt ActivityComponentManager.
 * The constructor registers a context-available listener, so injection runs when the activity gets
 * its context, and the injected flag keeps later calls from injecting again. getComponentManager
 * builds the manager once with double-checked locking on componentLock, and the volatile field
 * makes the finished object visible to other threads. injectOnce requires the generated component
 * to implement MainActivityInjector and the instance to be a MainActivity.
 */
package com.obnomex.epaper;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.obnomex.epaper.base.BaseActivity;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base Activity with dependency injection.
 */
abstract class InjectableActivity extends BaseActivity implements GeneratedComponentManager<Object> {

    private final Object componentLock = new Object();
    private volatile ActivityComponentManager componentManager;

    private boolean injected = false;

    InjectableActivity() {
        super();
        registerInjector();
    }

    private void registerInjector() {
        this.addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                InjectableActivity.this.injectOnce();
            }
        });
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    public final ActivityComponentManager getComponentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    /**
     * Subclasses may override this to supply another manager; it runs at most once per instance.
     */
    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    protected void injectOnce() {
        if (!this.injected) {
            this.injected = true;
            MainActivityInjector injector = (MainActivityInjector) generatedComponent();
            injector.inject((MainActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
