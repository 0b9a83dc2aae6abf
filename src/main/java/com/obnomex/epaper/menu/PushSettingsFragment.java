/*
 * Shows two push-notification switches, one bound to a push-library topic and one to an in-app
 * messaging channel flag, and keeps both in line with the system notification permission. onResume
 * starts an asynchronous InAppMessages load and refreshes the switches; onResult stores the
 * returned request in pushStatus, which later clicks use to post the changed flag. Clicks write
 * the new state through, and onPause saves the push library's state. When system notifications are
 * off, a click offers a dialog that opens the system settings, and the switch is reset to
 * unchecked.
 */
package com.obnomex.epaper.menu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.p4p.messages.InAppMessages;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.gui.ViewCallback;

import de.oblelia.epaper.R;

public class PushSettingsFragment extends BaseChildFragment implements View.OnClickListener, InAppMessages.Listener, ViewCallback {

    private SwitchCompat pushPdfSwitch, pushP4pSwitch;
    private View progressView;

    private InAppMessages.InAppRequest pushStatus;

    /**
     * Each checked state is the stored preference ANDed with the system permission; the P4p switch
     * stays disabled until pushStatus exists with a flag other than -1, so flag 0 gives enabled
     * but unchecked, and only flag 1 counts as on.
     */
    private void updatePushSwitches() {
        PushManager push = com.obnomex.pushlib.PushManager.getInstance();
        boolean enabled = push != null;

        pushPdfSwitch.setEnabled(enabled);

        if (enabled) {
            boolean pushSystemEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            boolean pushPdfEnabled = com.obnomex.pushlib.PushManager.getInstance().getTopic(BaseApp.getInstance().getPushTopic()).isEnabled();
            boolean pushP4pEnabled = pushStatus != null && pushStatus.getInAppFlag() == 1;

            pushPdfSwitch.setChecked(pushPdfEnabled && pushSystemEnabled);
            pushP4pSwitch.setChecked(pushP4pEnabled && pushSystemEnabled);
            pushP4pSwitch.setEnabled(pushStatus != null && pushStatus.getInAppFlag() != -1);
        } else {
            pushPdfSwitch.setChecked(false);
            pushP4pSwitch.setChecked(false);
            pushP4pSwitch.setEnabled(false);
        }
    }

    @Override
    public void hideProgress() {
        progressView.setVisibility(View.INVISIBLE);
    }

    //  BaseChildFragment methods

    protected int getLayoutResId() { return R.layout.menu_push_fragment; }

    // ViewCallback methods

    @Override
    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        boolean pushSystemEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        if (!pushSystemEnabled) {
            // Offer to open the system notification settings for this app
            try {
                final Intent i = new Intent();
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // On API levels below O the package name and uid are passed under plain string
                // keys instead of EXTRA_APP_PACKAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                } else {
                    i.putExtra("app_package", getContext().getPackageName());
                    i.putExtra("app_uid", getContext().getApplicationInfo().uid);
                }
                // The intent is started only if the user taps the neutral button; any exception
                // while building or showing the dialog is swallowed, so the click still reaches
                // the switch handling below.
                BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.push_system_disabled).setNeutralButton(getString(R.string.push_system_disabled_button), new Runnable() {
                    @Override
                    public void run() {
                        startActivity(i);
                    }
                }).show(getActivity());
            } catch (Throwable t) {
                // ignore
            }
        }

        // A switch toggles itself before its click listener runs, so isChecked() already holds the
        // new value.
        if (view == pushP4pSwitch) {
            if (pushStatus != null) {
                // Without a loaded pushStatus the change is only tracked, not posted.
                pushStatus.setInAppFlag(pushP4pSwitch.isChecked()).postChannels(this, this);
            }

            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Push News", pushP4pSwitch.isChecked() ? "ein" : "aus", null);

            // With system notifications off the switch snaps back to unchecked, after the toggled
            // value has already been posted and tracked.
            if (!pushSystemEnabled) {
                pushP4pSwitch.setChecked(false);
            }
        } else if (view == pushPdfSwitch) {
            // The topic setting is changed here; onPause later calls save() on the push manager.
            PushManager.getInstance().getTopic(BaseApp.getInstance().getPushTopic()).setEnabled(pushPdfSwitch.isChecked());

            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Push Ausgabe", pushPdfSwitch.isChecked() ? "ein" : "aus", null);

            if (!pushSystemEnabled) {
                pushPdfSwitch.setChecked(false);
            }
        }
    }

    // Fragment methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResId(), container, false);

        pushPdfSwitch = root.findViewById(R.id.push_pdfswitch);
        pushPdfSwitch.setOnClickListener(this);

        pushP4pSwitch = root.findViewById(R.id.push_p4pswitch);
        pushP4pSwitch.setOnClickListener(this);

        progressView = root.findViewById(R.id.push_progressView);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The push manager may be absent, so save is called only when an instance exists.
        if (com.obnomex.pushlib.PushManager.getInstance() != null) {
            com.obnomex.pushlib.PushManager.getInstance().save();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Results arrive later through onResult; updatePushSwitches first runs with the pushStatus
        // kept from an earlier result, or null.
        InAppMessages.getInstance().load(this, this);

        updatePushSwitches();
    }

    // InAppMessages Listener methods

    @Override
    public void onResult(final InAppMessages.InAppRequest request) {
        // The load can finish after the fragment is detached or while it is being removed, so the
        // result is dropped then rather than touching its views or context.
        if (!isAdded() || isRemoving()) {
            return;
        }

        pushStatus = request;
        pushP4pSwitch.setChecked(request.getInAppFlag() == 1 && NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        // On a failed status, the switch's enabled state is set only when the dialog's button is
        // tapped; until then it keeps its previous value.
        if (!request.isStatusOk()) {
            BaseApp.getInstance().getDialogFactory()
                    .newDialogFromRes(R.string.popPushSettingFailedOnConnection)
                    .setNeutralButton(getString(R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            pushP4pSwitch.setEnabled(request.getInAppFlag() != -1);
                        }
                    }).show(getActivity());
        } else {
            pushP4pSwitch.setEnabled(pushStatus != null && pushStatus.getInAppFlag() != -1);
        }
    }
}
