/*
 * Makes a given app state the current one. In the background it sets the customer id from the
 * state, applies the state, stores it in the data store and refreshes the state list. On
 * completion it marks the state loaded, makes it current and notifies listeners.
 */
package com.obnomex.p4p;

//==================================================================================================
public class ItemLoadTask extends BackgroundTask<Void, Void, AppState> {

    //--------------------------------------------------------------------------
    private AppState item;

    //--------------------------------------------------------------------------
    public ItemLoadTask(AppState item) {
        this.item = item;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected AppState doInBackground(Void... params) {
        
        AppSettings.getInstance().setCustomerId(item.customer.id);
        App.get().applyState(item, App.get().getDataStore(), App.get().getSession(), false, true);
        App.get().getDataStore().storeState(item);
        App.get().refreshStates();
        
        // The same object is returned, so the completion step works on the state that was just
        // applied.
        return item;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(AppState result) {
        if (result != null) {
            // The state is marked loaded before it becomes current and listeners are notified.
            result.setState(AppInitState.LOADED);
            App.get().setCurrentState(result);
            App.get().notifyStateChanged();
        }
    }

}
