package de.oblelia.epaper;

import com.obnomex.epaper.advert.AdvertPageFragmentInjector;
import com.obnomex.epaper.menu.MenuAttachListener;

/** Hilt fragment component. */
public abstract class InjectableFragment implements AdvertPageFragmentInjector, MenuAttachListener, dagger.hilt.android.components.FragmentComponent,
    dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.FragmentEntryPoint, dagger.hilt.internal.GeneratedComponent {}
