package de.oblelia.epaper;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.c0;
import androidx.lifecycle.v;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.obnomex.epaper.MainActivityBinder;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.advert.AdvertPageFragment;
import com.obnomex.epaper.consent.ConsentManager;
import com.obnomex.epaper.menu.MenuCmpBinder;
import com.obnomex.epaper.menu.MenuFragment2;
import com.obnomex.epaper.reader.RZPdfReaderActivity;
import com.obnomex.epaper.service.AnalyticsTracker;

import java.util.Map;
import java.util.Set;

/** Hilt component graph of the application. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerAppComponent {

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private f.a.b.f.e.a applicationContextModule;

    private Builder() {}

    public Builder setApplicationContextModule(f.a.b.f.e.a applicationContextModule) {
      this.applicationContextModule = f.b.b_2.b(applicationContextModule);
      return this;
    }

    /**
     * Each build() call creates a separate singleton component. setApplicationContextModule must
     * be called first, since its module is checked here.
     */
    public InjectableViewModel build() {
      f.b.b_2.a(applicationContextModule, f.a.b.f.e.a.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  private static final class ActivityRetainedCBuilder implements f.a.b.f.c.b_2 {
    private final SingletonCImpl singletonCImpl;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public InjectableActivityRetained a() {
      return new ActivityRetainedCImpl(singletonCImpl);
    }
  }

  // b() must supply the activity before a(), which checks it before creating the component.
  private static final class ActivityCBuilder implements f.a.b.f.c.a {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder b(Activity arg0) {
      this.activity = f.b.b_2.b(arg0);
      return this;
    }

    @Override
    public InjectableActivity a() {
      f.b.b_2.a(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Both the saved-state handle and the holder must be set through c() and b() before a().
  private static final class ViewModelCBuilder implements f.a.b.f.c.d_2 {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private v savedStateHandle;

    private f.a.b.c_2 handleHolder;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder c(v arg0) {
      this.savedStateHandle = f.b.b_2.b(arg0);
      return this;
    }

    @Override
    public ViewModelCBuilder b(f.a.b.c_2 arg0) {
      this.handleHolder = f.b.b_2.b(arg0);
      return this;
    }

    @Override
    public InjectableApplication a() {
      f.b.b_2.a(savedStateHandle, v.class);
      f.b.b_2.a(handleHolder, f.a.b.c_2.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, handleHolder);
    }
  }

  // Fragment components hold their activity component, so a() can delegate to it.
  private static final class FragmentCBuilder implements f.a.b.f.c.c_2 {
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
    public FragmentCBuilder b(Fragment arg0) {
      this.fragment = f.b.b_2.b(arg0);
      return this;
    }

    @Override
    public InjectableFragment a() {
      f.b.b_2.a(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  private static final class ViewModelCImpl extends InjectableApplication {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, v savedStateHandleParam,
        f.a.b.c_2 handleHolderParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

    }

    /**
     * No view model providers are registered, so this map is always empty.
     */
    @Override
    public Map<String, g.a.a<c0>> a() {
      return ImmutableMap.m();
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

    @Override
    public f.a.b.f.c.c_2 c() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Returns an empty key set together with a fresh ViewModelCBuilder; FragmentCImpl.a() reuses
     * this.
     */
    public f.a.b.f.d.b_2.b_3 d() {
      return f.a.b.f.d.c_2.a(ImmutableSet.x(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * MainActivity receives the ConsentManager from the singleton serviceProvider.
     */
    @CanIgnoreReturnValue
    private MainActivity injectMainActivity(MainActivity instance) {
      MainActivityBinder.setActivityState(instance, singletonCImpl.serviceProvider.get());
      return instance;
    }

    /**
     * No members are injected into RZPdfReaderActivity.
     */
    @Override
    public void injectActivity(RZPdfReaderActivity arg0) {

    }

    @Override
    public void inject(MainActivity arg0) {
      injectMainActivity(arg0);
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
    public f.a.b.f.d.b_2.b_3 a() {
      return activityCImpl.d();
    }

    /**
     * MenuFragment2 receives its ConsentManager through the same singleton serviceProvider as
     * MainActivity.
     */
    @CanIgnoreReturnValue
    private MenuFragment2 injectMenuFragment(MenuFragment2 instance) {
      MenuCmpBinder.setCmpManager(instance, singletonCImpl.serviceProvider.get());
      return instance;
    }

    /**
     * No members are injected into AdvertPageFragment.
     */
    @Override
    public void inject(AdvertPageFragment arg0) {

    }

    @Override
    public void onAttached(MenuFragment2 arg0) {
      injectMenuFragment(arg0);
    }
  }

  private static final class ActivityRetainedCImpl extends InjectableActivityRetained {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private g.a.a<f.a.b.a> componentManagerProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;

      initialize();

    }

    @SuppressWarnings("unchecked")
    private void initialize() {
      // ActivityRetainedProvider handles only switchId 0; any other id throws AssertionError from
      // get().
      this.componentManagerProvider = f.b.a.a(new ActivityRetainedProvider<>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public f.a.b.f.c.a b() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public f.a.b.a a() {
      return componentManagerProvider.get();
    }

    private static final class ActivityRetainedProvider<T> implements g.a.a<T> {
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
        switch (switchId) {
          case 0: // f.a.b.a
          return (T) dagger.hilt.android.internal.managers.c_2.a();

          default: throw new AssertionError(switchId);
        }
      }
    }
  }

  private static final class SingletonCImpl extends InjectableViewModel {
    private final f.a.b.f.e.a applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    private g.a.a<AnalyticsTracker> repositoryProvider;

    private g.a.a<ConsentManager> serviceProvider;

    private SingletonCImpl(f.a.b.f.e.a applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final f.a.b.f.e.a applicationContextModuleParam) {
      // Provider ids must match the cases in SingletonProvider.get: 1 builds AnalyticsTracker and
      // 0 builds ConsentManager. Case 0 reads repositoryProvider, so it must be assigned before
      // any serviceProvider.get().
      this.repositoryProvider = f.b.a.a(new SingletonProvider<>(singletonCImpl, 1));
      this.serviceProvider = f.b.a.a(new SingletonProvider<>(singletonCImpl, 0));
    }

    @Override
    public void inject(RZApp arg0) {

    }

    @Override
    public Set<Boolean> b() {
      return ImmutableSet.x();
    }

    @Override
    public f.a.b.f.c.b_2 c() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    private static final class SingletonProvider<T> implements g.a.a<T> {
      private final SingletonCImpl singletonCImpl;

      private final int switchId;

      SingletonProvider(SingletonCImpl singletonCImpl, int switchId) {
        this.singletonCImpl = singletonCImpl;
        this.switchId = switchId;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // get() itself constructs a new instance on every call; the switch id fixes which type
        // comes back.
        switch (switchId) {
          case 0: // com.obnomex.epaper.consent.ConsentManager
          return (T) new ConsentManager(singletonCImpl.repositoryProvider.get());

          case 1: // com.obnomex.epaper.service.AnalyticsTracker
          // AnalyticsTracker is built from a value taken from the application context module.
          return (T) new AnalyticsTracker(f.a.b.f.e.b_2.a(singletonCImpl.applicationContextModule));

          // Reached only if a provider is created with an id not listed above.
          default: throw new AssertionError(switchId);
        }
      }
    }
  }
}
