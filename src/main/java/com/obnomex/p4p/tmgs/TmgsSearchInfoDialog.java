/*
 * Shows the search info popup as a frameless, non-cancelable dialog whose close button is wired by
 * bindCloseButton. On each resume it tells TmgsManager the info has been shown, and on dismissal
 * it removes itself from the fragment manager that holds it.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.AppDialogFragment;

import de.oblelia.epaper.R;

public class TmgsSearchInfoDialog extends AppDialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-frame style.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Neither back nor an outside tap closes it. Back follows the fragment's flag, which the
        // fragment gives the dialog once this returns.
        setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);
        bindCloseButton(v, R.id.p4p_tmgs_popup_close_btn);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getFragmentManager is null once the fragment is detached, so the removal runs only while
        // it is still attached.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        TmgsManager.getInstance()
                .markSearchInfoShown();
    }
}
