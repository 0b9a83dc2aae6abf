/*
 * Sends a key to the server in the background and reports a boolean to a listener. When the server
 * marks the key invalid, the stored customer id is cleared and the account is reloaded, and the
 * result of that reload decides the outcome.
 */
package com.obnomex.p4p;

public class AccountCheckTask extends BackgroundTask<Void,Void, ServerApi.ServerResult>{
    private ResultListener listener;
    private String key;

    public AccountCheckTask(String key, ResultListener listener){
        this.listener = listener;
        this.key = key;
    }

    @Override
    protected ServerApi.ServerResult doInBackground(Void... voids) {
        ServerApi.Result result = ServerApi.checkKey(App.get().getAccountStore().getAccount()
                .getToken(), key, AppSettings.getInstance().getDeviceHash());
        // result.data is cast to ServerError whenever result.success is true.
        if (result.success && ((ServerApi.ServerError)result.data).invalidKey){
            // disable customer id:
            AppSettings.getInstance().setCustomerId(null);
            return App.get().reloadAccount(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ServerApi.ServerResult serverResult) {
        boolean success = false;
        ResultListener target;
        // A null result, as when the key was not flagged invalid and no reload ran, reports false;
        // a failed reload also reports false and shows its error.
        if (serverResult==null){
            target = listener;
        }else if (!serverResult.success){
            listener.onResult(success);
            App.get().showError(serverResult.error);
            return;
        }else {
            success = true;
            target = listener;
        }
        target.onResult(success);
    }

    public interface ResultListener{
        void onResult(boolean success);
    }
}
