package de.oblelia.epaper;

/** Injects the members of the application. */
public interface AppInjector {
  /**
   * Implemented by InjectableSingleton; HiltBaseApplication calls it once per application instance
   * from injectIfNecessary.
   */
  void inject(RZApp rZApp);
}
