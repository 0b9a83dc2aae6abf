/*
 * Runs the app's main screen: after the base activity's setup, it registers itself with App
 * through onMainActivityCreated.
 */
package com.obnomex.p4p;

import android.os.Bundle;

//==================================================================================================
public class P4PMainActivity extends P4PActivity {

    //--------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        App.get().onMainActivityCreated(this);
    }
    
}
