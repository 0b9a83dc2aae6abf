/*
 * Builds the application's dependency graph as a chain of component objects. A singleton component
 * is created from an ApplicationContextModule and hands out activity-retained components. Those
 * hand out activity components, which in turn hand out fragment and view model components. Each
 * lower component keeps references to the components above it, so consent-manager and tracker
 * lookups always reach the singleton's providers. Singleton objects are built lazily through
 * DoubleCheck-wrapped providers that dispatch on an integer id, so each is created on first get()
 * and reused afterwards. Every builder requires its context object (module, activity, fragment or
 * saved-state handle) before build().
 */
package de.oblelia.epaper;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.obnomex.epaper.MainActivityBinder;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.advert.AdvertPageFragment;
import com.obnomex.epaper.consent.ConsentManager;
import com.obnomex.epaper.menu.MenuCmpBinder;
import com.obnomex.epaper.menu.MenuMainFragment;
import com.obnomex.epaper.reader.RZPdfReaderActivity;
import com.obnomex.epaper.service.AnalyticsTracker;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/** Hilt component graph of the application. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerAppComponent {

  // Used by HiltBaseApplication's component supplier; each call starts a fresh builder, so every
  // build() yields a separate singleton graph with its own cached objects.
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {}

    /**
     * Null is rejected here by checkNotNull, so build() can only fail when this setter was never
     * called.
     */
    public Builder setApplicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * checkBuilderRequirement fails when the module is still null, so a graph cannot exist without
     * an application context.
     */
    public InjectableSingleton build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // Needs no input beyond the singleton; each build() creates a new retained component with its
  // own lifecycle provider.
  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public InjectableActivityRetained build() {
      return new ActivityRetainedCImpl(singletonCImpl);
    }
  }

  // activity() must supply the activity before build(), which checks it before creating the component.
  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null is rejected at once, so build() only fails if activity() was never called.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public InjectableActivity build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // The saved-state handle must be set through savedStateHandle() before build().
  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public InjectableViewModel build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle);
    }
  }

  // Fragment components hold their activity component, so getHiltInternalFactoryFactory() can delegate to it.
  private static final class FragmentCBuilder implements FragmentComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public InjectableFragment build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // The empty map returned below means no view model is bound in this graph.
  private static final class ViewModelCImpl extends InjectableViewModel {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

    }

    @Override
    public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
      return ImmutableMap.of();
    }
  }

  private static final class ActivityCImpl extends InjectableActivity {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Returns a new builder on each call, but every fragment component it builds points back to
     * this same activity component.
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Returns an empty key set together with a fresh ViewModelCBuilder; FragmentCImpl.getHiltInternalFactoryFactory() reuses
     * this.
     */
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // A new factory and a new ViewModelCBuilder are made on each call; the empty key set matches
      // the empty map in ViewModelCImpl, and the application comes from the singleton's module.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ApplicationContextModule_ProvideApplicationFactory.provideApplication(singletonCImpl.applicationContextModule), ImmutableSet.of(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * MainActivity receives the ConsentManager from the singleton consentManagerProvider.
     */
    @CanIgnoreReturnValue
    private MainActivity injectMainActivity(MainActivity instance) {
      // The first get() builds the AnalyticsTracker and then the ConsentManager; later activities
      // receive the same cached ConsentManager.
      MainActivityBinder.injectConsentManager(instance, singletonCImpl.consentManagerProvider.get());
      return instance;
    }

    @Override
    public void injectActivity(RZPdfReaderActivity activity) {

    }

    @Override
    public void inject(MainActivity mainActivity) {
      injectMainActivity(mainActivity);
    }
  }

  private static final class FragmentCImpl extends InjectableFragment {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * MenuMainFragment receives its ConsentManager through the same singleton consentManagerProvider as
     * MainActivity.
     */
    @CanIgnoreReturnValue
    private MenuMainFragment injectMenuFragment(MenuMainFragment instance) {
      MenuCmpBinder.setCmpManager(instance, singletonCImpl.consentManagerProvider.get());
      return instance;
    }

    @Override
    public void inject(AdvertPageFragment fragment) {

    }

    @Override
    public void onAttached(MenuMainFragment menuFragment) {
      // Injection happens only when onAttached is called, so the fragment's consent manager is set
      // from that point on.
      injectMenuFragment(menuFragment);
    }
  }

  // One instance per retained scope; its activity components all share it and its lifecycle
  // object.
  private static final class ActivityRetainedCImpl extends InjectableActivityRetained {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> lifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;

      // Running initialize in the constructor ensures lifecycleProvider is assigned before
      // getActivityRetainedLifecycle can be called.
      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // DoubleCheck caches the first result, so every getActivityRetainedLifecycle() on this
      // component returns the same lifecycle object; id 0 selects the only case in
      // ActivityRetainedProvider.get.
      this.lifecycleProvider = DoubleCheck.provider(new ActivityRetainedProvider<>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // A new builder on each call, all tied to this retained component and the shared singleton.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycleProvider.get();
    }

    /**
     * The provider creates a new object on every get(); caching comes only from the DoubleCheck
     * wrapper in initialize.
     */
    private static final class ActivityRetainedProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int switchId;

      ActivityRetainedProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, int switchId) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.switchId = switchId;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // For example, id 0 returns a new lifecycle from
        // ActivityRetainedComponentManager_Lifecycle_Factory, while an id of 5 throws
        // AssertionError(5).
        switch (switchId) {
          case 0: // ActivityRetainedLifecycle
          return (T) ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

          default: throw new AssertionError(switchId);
        }
      }
    }
  }

  // One instance per Builder.build(); it owns the module and the two lazily built singletons that
  // every lower component reaches through it.
  private static final class SingletonCImpl extends InjectableSingleton {
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    private Provider<AnalyticsTracker> analyticsTrackerProvider;

    private Provider<ConsentManager> consentManagerProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      // The module is assigned before initialize, so it is already set before any provider can run
      // case 1, which reads it.
      initialize(applicationContextModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Provider ids must match the cases in SingletonProvider.get: 1 builds AnalyticsTracker and
      // 0 builds ConsentManager. Case 0 reads analyticsTrackerProvider, so it must be assigned before
      // any consentManagerProvider.get().
      this.analyticsTrackerProvider = DoubleCheck.provider(new SingletonProvider<>(singletonCImpl, 1));
      this.consentManagerProvider = DoubleCheck.provider(new SingletonProvider<>(singletonCImpl, 0));
    }

    /**
     * Called once by injectIfNecessary; the body is empty, and HiltBaseApplication obtains the
     * tracker through analyticsTracker() instead.
     */
    @Override
    public void inject(RZApp app) {

    }

    @Override
    public AnalyticsTracker analyticsTracker() {
      // The first call builds the tracker from the application context; later calls, including the
      // one made while building ConsentManager, return that same instance.
      return analyticsTrackerProvider.get();
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returning an empty set means this graph contributes no value for the fragment getContext
      // flag.
      return ImmutableSet.of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Like ActivityRetainedProvider, it builds a new object on each get(); the DoubleCheck
     * wrappers around it make each result a singleton.
     */
    private static final class SingletonProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int switchId;

      SingletonProvider(SingletonCImpl singletonCImpl, int switchId) {
        this.singletonCImpl = singletonCImpl;
        this.switchId = switchId;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // Trace: the first consentManagerProvider.get() runs case 0, which calls
        // analyticsTrackerProvider.get() and so runs case 1 once to build the tracker; a later
        // analyticsTracker() call returns that cached tracker without running case 1 again.
        switch (switchId) {
          case 0: // com.obnomex.epaper.consent.ConsentManager
          return (T) new ConsentManager(singletonCImpl.analyticsTrackerProvider.get());

          case 1: // com.obnomex.epaper.service.AnalyticsTracker
          return (T) new AnalyticsTracker(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          default: throw new AssertionError(switchId);
        }
      }
    }
  }
}
