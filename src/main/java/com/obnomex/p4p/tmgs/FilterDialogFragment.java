/*
 * Base dialog for editing a search filter. onCreate reads the filter from the "FILTER_OBJ"
 * argument and opens a builder on it, so edits go to the builder. On dismiss, it posts to the
 * event named by the "FILTER_POPUP_CLOSE_EVENT" argument: the built filter if anything changed,
 * otherwise null. Both arguments must be set before the dialog is created.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.uilib.PositionableDialogFragment;

import de.oblelia.epaper.R;

public class FilterDialogFragment extends PositionableDialogFragment {

    protected TMGSFilter filter;
    protected TMGSFilter.FilterBuilder filterBuilder;

    @Override
    public final boolean isSmartphoneLayout() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    /** A filter popup closes on a tap outside it, which applies the edited filter. */
    @Override
    public boolean isUiBlocking() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = getArguments().getParcelable("FILTER_OBJ");
        filterBuilder = filter.toBuilder();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), filterBuilder.hasChanges() ? filterBuilder.build() : null);
    }
}
