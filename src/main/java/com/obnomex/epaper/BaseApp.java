package com.obnomex.epaper;

import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.service.BaseAction;
import com.obnomex.epaper.service.ParentAccessChecker;
import com.obnomex.epaper.service.RegionManager;
import com.obnomex.p4p.App;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.model.LoginResult;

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
        restoreLogins();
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

    /** The subscription login of this app for user name and password; null when it has none. */
    public BaseAction createAboAction(String email, String password) {
        return null;
    }

    /** The subscription login to be filled from its stored state; null when the app has none. */
    public BaseAction createAboAction() {
        return null;
    }

    /** Re-checks the active logins once the app state has loaded (kept: the bus holds it weakly). */
    protected EventReceiver loginRechecker;

    /**
     * Brings back the subscription login stored at the last run (it is active again), and after
     * each app init checks every active login with its account service when it needs that.
     */
    protected void restoreLogins() {
        BaseAction login = createAboAction();
        if (login != null) {
            login.restore();
        }
        loginRechecker = new EventReceiver() {
            @Override
            public boolean onEvent(String event, Object data) {
                for (LoginResult l : LoginResult.getActiveLogins()) {
                    if (l.needsRecheck()) {
                        new LoginTask(l, null).executeOnExecutor(getExecutor());
                    }
                }
                return true;
            }
        };
        EventBus.register("evAppInitDone", loginRechecker);
    }
}
