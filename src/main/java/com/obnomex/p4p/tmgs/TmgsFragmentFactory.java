/*
 * Gives each search screen and popup through a plain constructor, so every method returns a new
 * instance on each call. A subclass can override any single method to swap just that screen, and
 * callers that go through the factory get the replacement.
 */
package com.obnomex.p4p.tmgs;

import androidx.fragment.app.DialogFragment;

/**
 * Creates the screens of the search: the search itself, its three filter popups and the info
 * popup. A provider may hand out a subclass with screens of its own.
 */
public class TmgsFragmentFactory {

    public TmgsSearchFragment createSearchFragment() {
        return new TmgsSearchFragment();
    }

    public DatesFilterFragment createDatesFragment() {
        return new DatesFilterFragment();
    }

    public PdfPlacesFilterFragment createPdfPlacesFragment() {
        return new PdfPlacesFilterFragment();
    }

    public OptionsFilterFragment createOptionsFragment() {
        return new OptionsFilterFragment();
    }

    public DialogFragment createSearchInfoDialog() {
        return new TmgsSearchInfoDialog();
    }
}
