/*
 * Restores the account's purchases and reports whether the account could be loaded again
 * afterwards. onPreExecute shows the progress view. doInBackground asks AccountManager to restore
 * purchases and blocks on a latch until the store answers. It then passes each restored item with
 * its PurchaseContext to App.processPurchase and reloads the account. onPostExecute signals a
 * change, posts "evRestoreFinished" on success, hides the progress view and tells the listener.
 */
package com.obnomex.p4p;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.PurchaseContext;
import com.obnomex.util.gui.ViewCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.billing.store.AccountManager;
import lib.billing.store.BillingItem;

/**
 * Restores what this device has bought: asks the store for the account's paid purchases and
 * records each again, then loads the account state for the device's customer from the app server
 * (the purchases it registered there) and posts "evRestoreFinished", which hands the purchases
 * kept on the device to the subscription service too.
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
        // The store callback fills these two lists, and they are paired by index: contexts.get(i)
        // belongs to items.get(i).
        final List<BillingItem> items = new ArrayList<BillingItem>();
        final List<Object> contexts = new ArrayList<Object>();
        // A count of one lets doInBackground wait for the store's first answer; further countDown
        // calls change nothing.
        final CountDownLatch answered = new CountDownLatch(1);
        AccountManager.getInstance().restorePurchases(new AccountManager.RestoreListener() {
            @Override
            public void onPurchasesRestored(List<BillingItem> paid, List<Object> purchaseParams) {
                items.addAll(paid);
                contexts.addAll(purchaseParams);
                answered.countDown();
            }
        });
        try {
            // The wait lasts at most 30 seconds. A timeout or an interrupt returns false before
            // any purchase is processed or the account is reloaded.
            if (!answered.await(30, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Entries whose parameter is not a PurchaseContext are skipped and not processed.
            if (contexts.get(i) instanceof PurchaseContext) {
                App.get().processPurchase((PurchaseContext) contexts.get(i), items.get(i).getReceipt(), true);
            }
        }
        // The result depends only on the account reload, not on how many items came back. An empty
        // restore followed by a good reload still counts as success, and a null result counts as
        // failure.
        ServerApi.ServerResult result = App.get().reloadAccount(false);
        return result != null && result.success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // doInBackground only ever returns true or false, so this unboxing always has a value.
        if (success) {
            App.get().notifyPurchasesChanged();
            EventBus.post("evRestoreFinished", null);
        }
        // The progress view is hidden whether or not the restore succeeded, and before the
        // listener hears the result.
        if (progress != null) {
            progress.hideProgress();
        }
        if (listener != null) {
            listener.onRestoreResult(success);
        }
    }
}
