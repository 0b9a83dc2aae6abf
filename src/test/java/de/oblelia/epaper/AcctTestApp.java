package de.oblelia.epaper;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.service.BaseAction;
import com.obnomex.epaper.service.RegionManager;

/** The e-paper app for tests of the subscription login: regions and ExternalAboManager as logins. */
public class AcctTestApp extends BaseApp {

    @Override
    protected RegionManager createRegionManager() {
        return new IssueCategoryFilter();
    }

    @Override
    public BaseAction createAboAction(String email, String password) {
        return new ExternalAboManager(email, password);
    }

    @Override
    public BaseAction createAboAction() {
        return new ExternalAboManager();
    }

    /** Restores the stored login as the app does at start. */
    public void restoreAtStart() {
        restoreLogins();
    }
}
