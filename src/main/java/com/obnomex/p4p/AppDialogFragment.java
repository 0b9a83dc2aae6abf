/*
 * Shared helpers for the app's dialogs: one wires a close view to dismiss(), the other reads the
 * layout flag for phone-sized screens.
 */
package com.obnomex.p4p;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.oblelia.epaper.R;

/**
 * Base of the app's dialogs.
 */
public abstract class AppDialogFragment extends DialogFragment {

    /** Makes the view with id inside root close this dialog. */
    protected void bindCloseButton(View root, int id) {
        View close = root.findViewById(id);
        // A layout without that view is left as it is, so one helper serves dialogs with and
        // without a close button.
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /** True on a phone-sized screen (setting tmgs_smartphone_layout). */
    public boolean isSmartphoneLayout() {
        // Fragment resources need an attached fragment, so call this only after attach.
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }
}
