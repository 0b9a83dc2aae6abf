/*
 * Creates the app's singleton component lazily through an ApplicationComponentManager, whose
 * supplier builds DaggerAppComponent with this application as its context. The application injects
 * itself once in onCreate, before the base class starts up.
 */
package de.oblelia.epaper;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.service.AnalyticsTracker;

abstract class HiltBaseApplication extends BaseApp implements dagger.hilt.internal.GeneratedComponentManager<Object> {
  private final dagger.hilt.android.internal.managers.ApplicationComponentManager componentManager =
      new dagger.hilt.android.internal.managers.ApplicationComponentManager(
          new dagger.hilt.android.internal.managers.ComponentSupplier() {
            @Override
            public Object get() {
              return DaggerAppComponent.builder()
                  .setApplicationContextModule(new dagger.hilt.android.internal.modules.ApplicationContextModule(HiltBaseApplication.this))
                  .build();
            }
          });

  public final dagger.hilt.android.internal.managers.ApplicationComponentManager getComponentManager() {
    return componentManager;
  }

  private boolean injected = false;

  /**
   * The flag is set before inject runs, so only the first call reaches the component and every
   * later call does nothing.
   */
  protected void injectIfNecessary() {
    if (!injected) {
      // inject the application only once
      injected = true;
      ((AppInjector) generatedComponent()).inject((RZApp) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public AnalyticsTracker getAnalyticsTracker() {
    // The component's cached provider hands back the same tracker on every call.
    return ((InjectableSingleton) generatedComponent()).analyticsTracker();
  }

  @Override
  public void onCreate() {
    // Injecting first means the component is ready before any base-class startup code in
    // super.onCreate() runs.
    injectIfNecessary();
    super.onCreate();
  }
}
