package de.oblelia.epaper;

/** Hilt singleton component. */
public abstract class InjectableViewModel implements f.a.b.e.a.a_2,
    dagger.hilt.android.internal.managers.b_2.b_3, f.a.c.a, AppInjector {}
