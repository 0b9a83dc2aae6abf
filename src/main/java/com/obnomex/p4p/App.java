package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.AccessManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueManager;
import com.obnomex.p4p.model.PurchaseManager;
import com.obnomex.p4p.store.AccountStore;
import com.obnomex.p4p.store.DataStore;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDownload;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import de.oblelia.epaper.R;
import shared.accounts.core.AccountManager;

/**
 * The application: loads the configuration and the listing of documents from the app server,
 * keeps purchases, accesses and downloads, and tells the app about changes through events
 * ("evAppInitDone", "evDocAccessUpdated", "pdfZipEvent-...").
 */
public class App extends Application {

    private static App instance;
    private static ScheduledExecutorService executor;

    protected AppEnvironment environment;
    protected volatile AppState appState;
    protected volatile boolean initPending;
    protected IssueManager issueManager;
    protected AccessManager accessManager;
    protected PurchaseManager purchaseManager;
    protected DataStore dataStore;
    protected AccountStore accountStore;
    protected final Map<String, ZipDownload> downloads = new HashMap<String, ZipDownload>();
    protected WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    protected Handler mainHandler;

    public static App get() {
        return instance;
    }

    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences("p4p", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    /** Runs the app's background work. */
    public static synchronized ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(4);
        }
        return executor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        Config.defaults.reset();
        environment = createAppEnvironment();
        initDefaults();
        AppSettings.activateUser(this, AccountManager.getCurrent() != null ? AccountManager.getCurrent().getUid() : "default");
        issueManager = new IssueManager();
        purchaseManager = new PurchaseManager(getPrefs());
        dataStore = new DataStore(getPrefs());
        accountStore = new AccountStore(getPrefs());
        accessManager = new AccessManager();
        accessManager.addSession(purchaseManager);
        accessManager.addSession(dataStore);
        NetworkMonitor.initialize(this);
        GlobalAppMonitor.init(this);
        initApp(false);
    }

    /** Sets what the app needs before its user's settings are opened. */
    protected void initDefaults() {
    }

    /** The addresses and flags of this app; built once at start. */
    protected AppEnvironment createAppEnvironment() {
        String url = Config.defaults.primaryServerUrl;
        return new AppEnvironment(getPackageName(), getString(R.string.app_name), url, url, url, url, url, url, url,
                url, url, url, url, url, url, url, url, url);
    }

    public AppEnvironment getEnvironment() {
        return environment;
    }

    /** The app server's address, from the settings. */
    public String getServerUrl() {
        return environment.apiUrl;
    }

    /**
     * Loads config and listing from the server in the background, falling back to the stored
     * copy, then makes the result current and posts "evAppInitDone". Without force nothing
     * happens while a load is running.
     */
    public void initApp(boolean force) {
        synchronized (this) {
            if (initPending && !force) return;
            initPending = true;
        }
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final AppInitState state = loadState();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initPending = false;
                        if (state.getState() != AppInitState.FAILED) {
                            setCurrentState(state);
                        }
                        EventBus.post("evAppInitDone", state);
                        notifyStateChanged();
                    }
                });
            }
        });
    }

    public boolean isInitPending() {
        return initPending;
    }

    /** Reads the state from the server (blocking); the stored copy when the server fails. */
    protected AppInitState loadState() {
        String udid = AppSettings.getInstance().getDeviceHash();
        JSONObject config = ServerApi.loadConfig(getPackageName(), udid);
        JSONObject content = config != null ? ServerApi.loadCatalog(getPackageName(), udid) : null;
        if (config != null && content != null) {
            AppInitState state = new AppInitState(AppInitState.LOADED, config, content);
            state.customer.id = AppSettings.getInstance().getCustomerId();
            dataStore.storeState(state);
            return state;
        }
        AppInitState cached = dataStore.loadState();
        return cached != null ? cached : new AppInitState(AppInitState.FAILED);
    }

    public AppState getAppState() {
        return appState;
    }

    /** Makes state the one the app shows. */
    public void setCurrentState(AppState state) {
        appState = state;
        issueManager.setContent(state.getContent());
        onStateChanged(state);
    }

    /** Hook for subclasses: state has become current. */
    protected void onStateChanged(AppState state) {
    }

    /** Tells the current activity about the current state. */
    public void notifyStateChanged() {
        Activity a = getCurrentActivity();
        if (a instanceof P4PActivity && appState != null) {
            ((P4PActivity) a).onAppStateUpdated(appState);
        }
    }

    /** Loads the state for the current customer again (blocking). */
    public ServerApi.ServerResult reloadAccount(boolean notify) {
        final AppInitState state = loadState();
        ServerApi.ServerResult result = new ServerApi.ServerResult();
        result.success = state.getState() == AppInitState.LOADED;
        result.error = result.success ? null : getString(R.string.errorConnectionFailed);
        if (result.success) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCurrentState(state);
                    if (notify) EventBus.post("evAppInitDone", state);
                }
            });
        }
        return result;
    }

    /** Applies state data the server sent for a customer: customer and settings, then reloads. */
    public void applyStateData(JSONObject stateData, com.obnomex.p4p.model.AppConfig config, DataStore store,
                               AppSession session, boolean notify, boolean reload) {
        if (stateData != null) {
            session.setSettingsData(stateData.optJSONObject("settings"));
            JSONObject customer = stateData.optJSONObject("customer");
            if (customer != null && appState != null) {
                appState.customer.id = customer.optString("id", null);
            }
        }
        if (reload) reloadAccount(notify);
    }

    /** Makes a stored state current, as applyStateData does for state data. */
    public void applyState(AppState state, DataStore store, AppSession session, boolean notify, boolean current) {
        if (current) {
            appState = state;
            issueManager.setContent(state.getContent());
        }
        if (notify) EventBus.post("evAppInitDone", state);
    }

    /** Makes the stored state the app's state again. */
    public void refreshStates() {
        AppInitState stored = dataStore.loadState();
        if (stored != null && appState == null) {
            appState = stored;
        }
    }

    public AppSession getSession() {
        return AppSession.getInstance();
    }

    public IssueManager getIssueManager() {
        return issueManager;
    }

    public AccessManager getAccessManager() {
        return accessManager;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public AccountStore getAccountStore() {
        return accountStore;
    }

    public Date getServerTime() {
        return new Date(getCurrentTimeMillis());
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Device hashes follow the account instead of the device when the server config says so. */
    public boolean usesAccountDeviceId() {
        return appState != null && appState.getConfig() != null
                && "1".equals(appState.getConfig().getParam("accountDeviceId"));
    }

    public void onCustomerIdChanged(String customerId, String oldCustomerId) {
        initApp(true);
    }

    public void onAccountNameChanged(String name) {
        EventBus.post("evLoginStateChanged", name);
    }

    /** Tells the app that the accessible documents may have changed. */
    public void notifyAccessChanged() {
        EventBus.post("evDocAccessUpdated", null);
    }

    public void notifyPurchasesChanged() {
        notifyAccessChanged();
    }

    /** Keeps the document in the stored listing. */
    public void saveDocument(Document document) {
        dataStore.storeState(appState);
    }

    public void updateCoupons(Vector<ServerApi.Coupon> coupons) {
        dataStore.addCoupons(coupons);
        notifyAccessChanged();
    }

    /** A granted trial: the profile's subscription from today for the granted days. */
    public void addProbeSubscription(Document document, ServerApi.ProbeResponse probe, boolean notify) {
        if (document == null || document.getProfile() == null) return;
        com.obnomex.p4p.model.Product product = document.getProfile().getProduct(true);
        purchaseManager.add(new PurchaseManager.DatedPurchase(product.getId(), document.getProfileId(),
                getServerTime(), probe.days));
        if (notify) notifyPurchasesChanged();
    }

    /** The download of document, created on first use. */
    public synchronized ZipDownload getDownload(Document document) {
        ZipDownload d = downloads.get(document.getKey());
        if (d == null) {
            d = new ZipDownload(document.getKey(), document.getDownloadUrl(),
                    new File(new File(getFilesDir(), "issues"), document.getKey()), document.getTotalSize());
            downloads.put(document.getKey(), d);
        }
        return d;
    }

    /** Starts loading document; false without access or when it is already loading or stored. */
    public boolean startDownload(Document document) {
        if (!accessManager.hasAccess(document)) {
            return false;
        }
        ZipDownload d = getDownload(document);
        if (d.getState() == ZipDownload.DONE && document instanceof Issue && ((Issue) document).isOutdated()) {
            d.remove();
        }
        return d.start(getExecutor(), document.getVersion());
    }

    public void registerActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onMainActivityCreated(Activity activity) {
        registerActivity(activity);
    }

    public void showError(Object error) {
        if (error != null) {
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /** The app came to the foreground: a state older than an hour is loaded again. */
    public void onAppStarted() {
        if (appState == null || getCurrentTimeMillis() - appState.getInitTimeMillis() > 3600000L) {
            initApp(false);
        }
    }

    public void onAppStopped() {
        if (appState != null) dataStore.storeState(appState);
    }

    public P4PHttp.RequestFactory getRequestFactory() {
        return new P4PHttp.RequestFactory();
    }

    /** Whether the device has a tablet's screen (600 dp or more on the shorter side). */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether the app was installed from Amazon's app store. */
    public boolean isAmazonStore() {
        return "com.amazon.venezia".equals(getPackageManager().getInstallerPackageName(getPackageName()));
    }
}
