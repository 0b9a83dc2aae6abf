/*
 * Loads the coupon list from the server, taking the request argument from the first execute
 * parameter. A progress indicator, when given, is shown before the load and hidden after it.
 * Non-empty lists are handed to App.updateCoupons in the background, and the raw result,
 * successful or not, then goes to the listener.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ViewCallback;

import java.util.Vector;

//==================================================================================================
public class ListLoadTask extends BackgroundTask<String, Void, ServerApi.Result<Vector<ServerApi.Coupon>>> {

    //----------------------------------------------------------------------------------------------
    // instance vars
    //----------------------------------------------------------------------------------------------
    private ViewCallback progress;
    private ListLoadListener listener;

    //----------------------------------------------------------------------------------------------
    public ListLoadTask(ViewCallback progress, ListLoadListener listener) {
        this.progress = progress;
        this.listener = listener;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected ServerApi.Result<Vector<ServerApi.Coupon>> doInBackground(String... params) {
        // Expects at least one parameter and uses only the first.
        ServerApi.Result<Vector<ServerApi.Coupon>> res = ServerApi.loadCoupons(params[0]);
        if (res.success) {
            // An empty list leaves the app's coupons as they were.
            if (res.data.size() > 0) {
                App.get().updateCoupons(res.data);
            }
        }
        return res;
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.showProgress();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(ServerApi.Result<Vector<ServerApi.Coupon>> result) {
        if (progress != null) {
            progress.hideProgress();
        }
        // The listener also receives failed results, so it must check success itself.
        if (listener != null) {
            listener.onListLoaded(result);
        }
    }

    //----------------------------------------------------------------------------------------------
    public interface ListLoadListener {
        public void onListLoaded(ServerApi.Result<Vector<ServerApi.Coupon>> result);
    }

}
