/*
 * Loads page data for a profile in the background, using the base URL of either the profile or its
 * parent, with the page argument taken from the first execute parameter. An optional progress
 * indicator is shown before the load. After the load the callback gets the result, and then the
 * indicator is hidden.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Profile;
import com.obnomex.util.gui.ViewCallback;

//==================================================================================================
public class PageLoadTask extends BackgroundTask<String, Void, ServerApi.Result<ServerApi.PageData>> {

    //----------------------------------------------------------------------------------------------
    // instance vars
    //----------------------------------------------------------------------------------------------
    private PageLoadCallback callback;
    private ViewCallback progress;
    /**
     * Fixed at construction, so a later change to the profile's parent does not affect which base
     * URL is used.
     */
    private Profile target;
    
    public interface PageLoadCallback {
        public void onPageLoaded(ServerApi.Result<ServerApi.PageData> result);
    }

    //----------------------------------------------------------------------------------------------
    public PageLoadTask(Profile p, ViewCallback progress, PageLoadCallback callback) {
        this.callback = callback;
        this.progress = progress;
        // A profile with a parent id of zero or more loads from its parent's base URL;
        // otherwise it uses its own.
        this.target = p.getParentId() >= 0 ? p.getParent() : p;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected ServerApi.Result<ServerApi.PageData> doInBackground(String... params) {
        return ServerApi.loadPage(target.getBaseUrl(), params[0]);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute() {
        if(progress != null) {
            progress.showProgress();
        }
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(ServerApi.Result<ServerApi.PageData> result) {
        if(callback != null) {
            // Called before hideProgress, so the indicator is still visible while the callback
            // handles the result.
            callback.onPageLoaded(result);
        }
        if(progress != null) {
            progress.hideProgress();
        }
    }
}
