package de.oblelia.epaper;

import com.obnomex.epaper.MainActivityInjector;
import com.obnomex.epaper.reader.ReaderComponent;

/** Hilt activity component. */
public abstract class InjectableActivity implements MainActivityInjector, ReaderComponent, dagger.hilt.android.components.ActivityComponent,
    dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent {}
