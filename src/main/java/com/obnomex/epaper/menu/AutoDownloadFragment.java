/*
 * Shows one switch that turns automatic downloads on or off for the logged-in user's push
 * subscription. onResume reads the subscription's flag into the switch. It disables the switch
 * when there is no PushManager or no subscription for the user's id. A click starts or stops
 * AutoDownloadService and writes the outcome back to the subscription. Both the click and onPause
 * persist the PushManager state with save().
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.PushManager;

import de.oblelia.epaper.R;

public class AutoDownloadFragment extends BaseChildFragment implements View.OnClickListener {

    private SwitchCompat autoDownloadSwitch;

    public AutoDownloadFragment() { }

    @Override
    public void onClick(View v) {
        if (v == autoDownloadSwitch) {
            if (autoDownloadSwitch.isChecked()){
                // The stored flag follows the boolean that enable() returns rather than the
                // switch's state, so an enable that returns false is saved as off.
                if (AutoDownloadService.enable()){
                    PushManager.getInstance().getSubscription(BaseApp.getInstance().getUserSession().getProfile().getUserId()).setAutoDownload(true);
                }
                else {
                    PushManager.getInstance().getSubscription(BaseApp.getInstance().getUserSession().getProfile().getUserId()).setAutoDownload(false);
                }
            }
            else {
                AutoDownloadService.disable();
                PushManager.getInstance().getSubscription(BaseApp.getInstance().getUserSession().getProfile().getUserId()).setAutoDownload(false);
            }

            // Saved after either branch, so the changed flag is persisted at once and not only
            // when the fragment pauses.
            PushManager.getInstance().save();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu_autodownload_fragment, container, false);
        autoDownloadSwitch = rootView.findViewById(R.id.autodownload_switch);
        autoDownloadSwitch.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check lets the fragment pause when no PushManager instance exists, with nothing
        // to save.
        if (PushManager.getInstance() != null){
            PushManager.getInstance().save();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        boolean enable = false;
        boolean autoDownload = false;
        if (PushManager.getInstance() != null && PushManager.getInstance().getSubscription(BaseApp.getInstance().getUserSession().getProfile().getUserId()) != null){
            enable = true;
            autoDownload = PushManager.getInstance().getSubscription(BaseApp.getInstance().getUserSession().getProfile().getUserId()).isAutoDownload();
        }
        // Without a PushManager or subscription, the switch is shown unchecked and disabled, so it
        // takes no clicks and onClick is not reached.
        autoDownloadSwitch.setEnabled(enable);
        autoDownloadSwitch.setChecked(autoDownload);

    }
}
