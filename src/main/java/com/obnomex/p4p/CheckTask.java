/*
 * Asks the server, in the background, whether a code is accepted for this device, and hands a
 * plain yes or no to a listener. The check URL comes from the current app state's endpoints and
 * the device hash from AppSettings, and the listener is called once the task finishes.
 */
package com.obnomex.p4p;

//==================================================================================================
public class CheckTask extends BackgroundTask<Void, Void, Boolean> {

    //----------------------------------------------------------------------------------------------
    // instance vars
    //----------------------------------------------------------------------------------------------
    private CheckListener listener;
    private String code;

    //----------------------------------------------------------------------------------------------
    public CheckTask(String code, CheckListener listener) {
        this.listener = listener;
        this.code = code;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(Void... params) {
        ServerApi.Result<ServerApi.CheckResponse> res = ServerApi.check(App.get().getAppState().getConfig().getEndpoints().getCheckUrl(), code, AppSettings.getInstance().getDeviceHash());
        // A transport failure and a server refusal both give false, so the listener cannot tell
        // them apart.
        if (!res.success || !res.data.success) {
            return false;
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean success) {
        listener.onChecked(success);
    }

    //----------------------------------------------------------------------------------------------
    public interface CheckListener {
        public void onChecked(boolean success);
    }

}
