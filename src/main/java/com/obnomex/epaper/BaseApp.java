package com.obnomex.epaper;

import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.service.AnalyticsTracker;
import com.obnomex.epaper.service.ParentAccessChecker;
import com.obnomex.epaper.service.RegionManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

/**
 * The e-paper application on top of the P4P app: regions and the access that supplements get
 * through their newspaper.
 */
public abstract class BaseApp extends App {

    private static BaseApp instance;

    protected RegionManager regionManager;
    protected final DialogFactory dialogFactory = new DialogFactory();

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        regionManager = createRegionManager();
        super.onCreate();
        accessManager.addSession(regionManager);
        accessManager.addSession(new ParentAccessChecker());
    }

    protected abstract RegionManager createRegionManager();

    public RegionManager getRegionManager() {
        return regionManager;
    }

    @Override
    protected void onStateChanged(AppState state) {
        regionManager.updateRegions(state);
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public String getAppId() {
        return environment.getDefaultAppId();
    }

    /** The app's analytics, made on first use. */
    public synchronized AnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            analyticsTracker = new AnalyticsTracker(this);
        }
        return analyticsTracker;
    }

    private AnalyticsTracker analyticsTracker;
}
