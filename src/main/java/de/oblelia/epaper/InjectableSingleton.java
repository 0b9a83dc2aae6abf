package de.oblelia.epaper;

import com.obnomex.epaper.service.AnalyticsTracker;

/** Hilt singleton component. */
public abstract class InjectableSingleton implements dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent, AppInjector {

  /** Entry point to the app's analytics tracker, the one the consent manager is built with. */
  public abstract AnalyticsTracker analyticsTracker();
}
