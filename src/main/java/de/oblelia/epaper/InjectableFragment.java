package de.oblelia.epaper;

import com.obnomex.epaper.advert.AdvertPageFragmentInjector;
import com.obnomex.epaper.menu.MenuAttachListener;

/** Hilt fragment component. */
public abstract class InjectableFragment implements AdvertPageFragmentInjector, MenuAttachListener, f.a.b.d.c_2,
    f.a.b.f.d.b_2.a, f.a.c.a {}
