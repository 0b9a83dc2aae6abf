package de.oblelia.epaper;

import com.obnomex.epaper.BaseApp;

abstract class HiltBaseApplication extends BaseApp implements f.a.c.b_2 {
  /**
   * The supplier builds a new component graph every time it is invoked, bound to this application.
   */
  private final dagger.hilt.android.internal.managers.d_2 componentManager =
      new dagger.hilt.android.internal.managers.d_2(
          new dagger.hilt.android.internal.managers.e_2() {
            @Override
            public Object get() {
              return DaggerAppComponent.builder()
                  .setApplicationContextModule(new f.a.b.f.e.a(HiltBaseApplication.this))
                  .build();
            }
          });

  public final dagger.hilt.android.internal.managers.d_2 getComponentManager() {
    return componentManager;
  }

  private boolean injected = false;

  protected void injectIfNecessary() {
    // The flag is set before inject runs, so a nested call during injection does not inject a
    // second time.
    if (!injected) {
      // inject the application only once
      injected = true;
      ((AppInjector) g()).inject((RZApp) f.a.c.d_2.a(this));
    }
  }

  @Override
  public final Object g() {
    return getComponentManager().g();
  }

  @Override
  public void onCreate() {
    // Injection runs before BaseApp.onCreate.
    injectIfNecessary();
    super.onCreate();
  }
}
