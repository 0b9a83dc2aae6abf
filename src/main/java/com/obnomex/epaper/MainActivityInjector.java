package com.obnomex.epaper;

/**
 * Interface used for injecting objects to the MainActivity instance.
 */
public interface MainActivityInjector {
    /**
     * Called once per activity instance, from InjectableActivity.injectOnce.
     */
    void inject(MainActivity activity);
}
