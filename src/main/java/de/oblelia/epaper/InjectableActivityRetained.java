package de.oblelia.epaper;

/** Hilt activity retained component. */
public abstract class InjectableActivityRetained implements f.a.b.d.b_2,
    dagger.hilt.android.internal.managers.a.a_2, dagger.hilt.android.internal.managers.b_2.d_2, f.a.c.a {}
