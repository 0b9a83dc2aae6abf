package com.obnomex.p4p;

import com.obnomex.events.EventBus;
import com.obnomex.util.gui.ViewCallback;

/**
 * Restores what this device has bought: loads the account state for the device's customer from
 * the app server again (the purchases it registered there) and posts "evRestoreFinished", which
 * hands the purchases kept on the device to the subscription service too.
 */
public class RestorePurchasesTask extends BackgroundTask<Void, Void, Boolean> {

    public interface Listener {
        void onRestoreResult(boolean success);
    }

    private final ViewCallback progress;
    private final Listener listener;

    public RestorePurchasesTask(ViewCallback progress, Listener listener) {
        this.progress = progress;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.showProgress();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ServerApi.ServerResult result = App.get().reloadAccount(false);
        return result != null && result.success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            App.get().notifyPurchasesChanged();
            EventBus.post("evRestoreFinished", null);
        }
        if (progress != null) {
            progress.hideProgress();
        }
        if (listener != null) {
            listener.onRestoreResult(success);
        }
    }
}
