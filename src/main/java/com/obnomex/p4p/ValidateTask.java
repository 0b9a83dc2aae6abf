/*
 * Sends a code to the server's validate endpoint together with the device hash and, when the
 * server accepts it, applies the state data that comes back. The listener then gets the server's
 * response, or null when the request itself failed.
 */
package com.obnomex.p4p;

//==================================================================================================
public class ValidateTask extends BackgroundTask<Void, Void, ServerApi.ValidateResponse> {

    //----------------------------------------------------------------------------------------------
    // instance vars
    //----------------------------------------------------------------------------------------------
    private ValidateListener listener;
    private String code;

    //----------------------------------------------------------------------------------------------
    public ValidateTask(String code, ValidateListener listener) {
        this.listener = listener;
        this.code = code;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected ServerApi.ValidateResponse doInBackground(Void... params) {
        ServerApi.Result<ServerApi.ValidateResponse> res = ServerApi.validate(App.get().getAppState().getConfig().getEndpoints().getValidateUrl(), code, AppSettings.getInstance().getDeviceHash());
        if (!res.success) {
            // Null means there is no usable answer, and the listener must handle it.
            return null;
        }
        // On acceptance the customer id is stored before the returned state data is applied with
        // the current config, data store and session.
        if (res.data.success) {
            AppSettings.getInstance().setCustomerId(res.data.customerId);
            App.get().applyStateData(res.data.stateData, App.get().getAppState().getConfig(), App.get().getDataStore(), App.get().getSession(), false, true);
        }
        // A refused code still returns the response, with success false, so the listener sees the
        // server's answer.
        return res.data;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(ServerApi.ValidateResponse result) {
        listener.onValidated(result);
    }

    //----------------------------------------------------------------------------------------------
    public interface ValidateListener {
        public void onValidated(ServerApi.ValidateResponse response);
    }

}
