package de.oblelia.epaper;

/** Hilt view model component. */
public abstract class InjectableApplication implements f.a.b.d.d_2, f.a.b.f.d.d_2.b_2, f.a.c.a {}
