package de.oblelia.epaper;

import com.obnomex.epaper.MainActivityInjector;
import com.obnomex.epaper.reader.ReaderComponent;

/** Hilt activity component. */
public abstract class InjectableActivity implements MainActivityInjector, ReaderComponent, f.a.b.d.a,
    dagger.hilt.android.internal.managers.f_2.a, f.a.c.a {}
