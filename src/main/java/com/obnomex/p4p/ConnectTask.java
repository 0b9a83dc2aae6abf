/*
 * Connects a document's account with the server and reports the outcome. In the background it
 * syncs the account when the document has one and that account is active. On server success it
 * records the account and access locally, saves the data store and, if persist is set, saves the
 * document too. Afterwards the listener hears onConnected, followed by an access-changed notice,
 * or it hears onConnectFailed with the failed flag.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Account;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.store.AccountStore.Entry;

//==================================================================================================
public class ConnectTask extends BackgroundTask<Void, Void, ServerApi.Result<ServerApi.SyncResponse>> {

    //----------------------------------------------------------------------------------------------
    // instance vars
    //----------------------------------------------------------------------------------------------
    boolean persist;
    Document target;
    Object arg;
    ConnectListener listener;
    /**
     * Set to true only after a transport failure or a thrown error; a refusal by the server, or a
     * missing or inactive account, leaves it false.
     */
    boolean failed = false;

    //----------------------------------------------------------------------------------------------
    public ConnectTask(Document target, Object arg, boolean persist, ConnectListener listener) {
        this.target = target;
        this.arg = arg;
        this.persist = persist;
        this.listener = listener;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected ServerApi.Result<ServerApi.SyncResponse> doInBackground(Void... params) {
        ServerApi.Result<ServerApi.SyncResponse> res = null;
        try {
            Account account = target.getAccount();
            if (account != null) {
                if(account.isActive()) {
                    String userHash = App.get().getAppState().getConfig().getEndpoints().getUserHash();

                    res = ServerApi.syncAccount(account.getUrl(), 1, target.getProductId(), target.getDocumentId(), target.getVersion(), "", userHash, null, null, null, null);

                    if (res != null && res.success) {
                        if (res.data != null && res.data.success) {
                            // The account entry, its key, its name and its access window are all
                            // taken from the sync response and stored under the account's URL.
                            Entry accountEntry = new Entry(res.data.entryData);
                            App.get().getAccountStore().addAccount(account.getUrl(), null, res.data.accountKey, res.data.accountName, res.data.accessStart, res.data.accessEnd, accountEntry);
                            App.get().getDataStore().registerAccess(target, account, "", null, null);
                            // Saved right after registering access, so the new access is persisted
                            // before the listener is told.
                            App.get().getDataStore().save();

                            if (persist) {
                                App.get().saveDocument(target);
                            }
                        }
                    }
                    else {
                        failed = true;
                    }
                }
            }
        } catch (Throwable t) {
            failed = true;
        }
        return res;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(ServerApi.Result<ServerApi.SyncResponse> result) {
        // Success is judged by the server's answer alone; a null result, as left when there is no
        // active account, goes to onConnectFailed.
        if (result != null && result.data != null && result.data.success) {
            if (listener != null) {
                listener.onConnected(target, arg);
            }
            App.get().notifyAccessChanged();
        }
        else {
            if (listener != null) {
                listener.onConnectFailed(target, arg, failed);
            }
        }
    }

}
