/*
 * Holds the process-wide services of the app and its current state, and runs the work that loads
 * that state. onCreate sets the singleton, builds the environment and the stores, adds purchases
 * and stored data as sessions of the access manager, and starts initApp. initApp runs loadState on
 * the shared executor, which asks the server for config and catalog and falls back to the stored
 * copy, then hands the result to the main thread, where setCurrentState feeds the issue manager
 * and events go out. Downloads are ZipDownload objects kept per document key and run on the same
 * executor; purchases and coupons are announced as "evDocAccessUpdated".
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.AccessManager;
import com.obnomex.p4p.model.AdProvider;
import com.obnomex.p4p.model.AppConfig;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueManager;
import com.obnomex.p4p.model.Product;
import com.obnomex.p4p.model.Purchase;
import com.obnomex.p4p.model.PurchaseContext;
import com.obnomex.p4p.model.PurchaseManager;
import com.obnomex.p4p.sso.SsoManager;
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
import lib.billing.store.BillingItem;
import shared.accounts.core.AccountManager;

/**
 * The application: loads the configuration and the listing of documents from the app server,
 * keeps purchases, accesses and downloads, and tells the app about changes through events
 * ("evAppInitDone", "evDocAccessUpdated", "pdfZipEvent-...").
 */
public class App extends Application {

    /**
     * Set in onCreate; get returns null before the application object is created.
     */
    private static App instance;
    /**
     * One pool of four threads, made on first use, runs both state loads and downloads.
     */
    private static ScheduledExecutorService executor;

    protected AppEnvironment environment;
    /**
     * Replaced on the main thread by the posted results of initApp and reloadAccount and read from
     * any thread, hence volatile.
     */
    protected volatile AppState appState;
    /**
     * Set under the instance lock in initApp and cleared on the main thread when a load's result
     * arrives.
     */
    protected volatile boolean initPending;
    protected IssueManager issueManager;
    protected AccessManager accessManager;
    protected PurchaseManager purchaseManager;
    protected DataStore dataStore;
    protected AccountStore accountStore;
    /**
     * Keyed by document key; only read or changed inside the synchronized getDownload and
     * isDownloading.
     */
    protected final Map<String, ZipDownload> downloads = new HashMap<String, ZipDownload>();
    /**
     * Holds no ads until a server load succeeds; then replaced from loadState on an executor
     * thread.
     */
    protected volatile AdProvider adProvider = new AdProvider(null);
    /**
     * A weak reference, so a closed activity can still be collected; getCurrentActivity then
     * returns null.
     */
    protected WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    /**
     * Bound to the main looper; every posted result and message runs on the UI thread through it.
     */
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
        // Set first, so App.get works for everything created below.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        // Reset before createAppEnvironment, which reads the primary server URL from these
        // defaults.
        Config.defaults.reset();
        environment = createAppEnvironment();
        initDefaults();
        // Opens the settings of the current account's user, or of "default" without an account;
        // initDefaults has already run.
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
        // Last, since loadState reads the settings and the data store set up above.
        initApp(false);
    }

    /** Sets what the app needs before its user's settings are opened. */
    protected void initDefaults() {
    }

    /** The addresses and flags of this app; built once at start. */
    protected AppEnvironment createAppEnvironment() {
        String url = Config.defaults.primaryServerUrl;
        // Every address of the environment is the same primary server URL.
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
        // Check and set happen under one lock, so two calls at the same time start a single load
        // unless force is given.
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
                        // Cleared before the state is applied, so code run by the event and the
                        // activity update sees no load pending.
                        initPending = false;
                        // A FAILED result leaves the current state as it was but is still posted,
                        // so listeners learn that the start failed.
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

    /** True while the state is being loaded; with start, a missing state is loaded now. */
    public boolean isInitPending(boolean start) {
        // With start, a missing state triggers a load; an existing state is not reloaded here, and
        // the result tells whether a load is running after that.
        if (start && appState == null) initApp(false);
        return initPending;
    }

    /** Reads the state from the server (blocking); the stored copy when the server fails. */
    protected AppInitState loadState() {
        String udid = AppSettings.getInstance().getDeviceHash();
        JSONObject config = ServerApi.loadConfig(getPackageName(), udid);
        // The catalog is only requested after the config arrived, and ads only after both.
        JSONObject content = config != null ? ServerApi.loadCatalog(getPackageName(), udid) : null;
        if (config != null && content != null) {
            adProvider = new AdProvider(ServerApi.loadAds());
            AppInitState state = new AppInitState(AppInitState.LOADED, config, content);
            state.customer.id = AppSettings.getInstance().getCustomerId();
            // A good state is stored, so the next failed load can fall back to it.
            dataStore.storeState(state);
            return state;
        }
        // When the server fails, the stored copy comes back unchanged; initApp makes it current
        // unless its state is FAILED.
        AppInitState cached = dataStore.loadState();
        // A failed start carries an empty configuration, so the receivers of its event read no values.
        return cached != null ? cached : new AppInitState(AppInitState.FAILED, new JSONObject(), null);
    }

    public AppState getAppState() {
        return appState;
    }

    /** Makes state the one the app shows. */
    public void setCurrentState(AppState state) {
        appState = state;
        // The issue manager is fed before onStateChanged, so subclasses see the new content there.
        issueManager.setContent(state.getContent());
        onStateChanged(state);
    }

    /** Hook for subclasses: state has become current. */
    protected void onStateChanged(AppState state) {
    }

    /** Tells the current activity about the current state. */
    public void notifyStateChanged() {
        Activity a = getCurrentActivity();
        // Only P4PActivity screens are told; other activities and a missing state are skipped.
        if (a instanceof P4PActivity && appState != null) {
            ((P4PActivity) a).onAppStateUpdated(appState);
        }
    }

    /** Loads the state for the current customer again (blocking). */
    public ServerApi.ServerResult reloadAccount(boolean notify) {
        final AppInitState state = loadState();
        ServerApi.ServerResult result = new ServerApi.ServerResult();
        // Success means a state marked LOADED; any other result leaves the current state alone.
        result.success = state.getState() == AppInitState.LOADED;
        result.error = result.success ? null : getString(R.string.errorConnectionFailed);
        if (result.success) {
            // Applied later on the main thread, so the state may not yet be current when the
            // result is returned.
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
    public void applyStateData(JSONObject stateData, AppConfig config, DataStore store,
                               AppSession session, boolean notify, boolean reload) {
        if (stateData != null) {
            // State data without "settings" passes null to the session.
            session.setSettingsData(stateData.optJSONObject("settings"));
            JSONObject customer = stateData.optJSONObject("customer");
            // The customer id is only written into an existing state; optString gives null when
            // "id" is missing.
            if (customer != null && appState != null) {
                appState.customer.id = customer.optString("id", null);
            }
        }
        // The reload runs even when stateData is null, and it blocks like reloadAccount.
        if (reload) reloadAccount(notify);
    }

    /** Makes a stored state current, as applyStateData does for state data. */
    public void applyState(AppState state, DataStore store, AppSession session, boolean notify, boolean current) {
        if (current) {
            // Unlike setCurrentState, onStateChanged is not called and the activity is not told.
            appState = state;
            issueManager.setContent(state.getContent());
        }
        if (notify) EventBus.post("evAppInitDone", state);
    }

    /** Makes the stored state the app's state again. */
    public void refreshStates() {
        AppInitState stored = dataStore.loadState();
        // The stored state only fills an empty slot; a current state is never replaced.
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
        // Forced, so a load already running does not keep the one for the new customer from
        // starting.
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
        // The whole current state is stored again; no single document is written on its own.
        dataStore.storeState(appState);
    }

    public void updateCoupons(Vector<ServerApi.Coupon> coupons) {
        dataStore.addCoupons(coupons);
        notifyAccessChanged();
    }

    /** A granted trial: the profile's subscription from today for the granted days. */
    public void addProbeSubscription(Document document, ServerApi.ProbeResponse probe, boolean notify) {
        if (document == null || document.getProfile() == null) return;
        // The trial is recorded as a dated purchase of the profile's product, from now for
        // probe.days.
        Product product = document.getProfile().getProduct(true);
        purchaseManager.add(new PurchaseManager.DatedPurchase(product.getId(), document.getProfileId(),
                getServerTime(), probe.days));
        // Without notify the access change is not announced.
        if (notify) notifyPurchasesChanged();
    }

    /** The download of document, created on first use. */
    public synchronized ZipDownload getDownload(Document document) {
        // Documents with the same key share one download, so later calls see its progress.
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
        // A stored issue that has gone out of date is removed first, so start loads it again
        // instead of keeping the old copy.
        if (d.getState() == ZipDownload.DONE && document instanceof Issue && ((Issue) document).isOutdated()) {
            d.remove();
        }
        // The document's version is passed to start along with the shared executor.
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
        // 3600000 ms is one hour: a state loaded 61 minutes ago is reloaded, one loaded 59 minutes
        // ago is kept.
        if (appState == null || getCurrentTimeMillis() - appState.getInitTimeMillis() > 3600000L) {
            initApp(false);
        }
    }

    public void onAppStopped() {
        // Stores the state when the app goes to the background, so the next start can fall back to
        // it.
        if (appState != null) dataStore.storeState(appState);
    }

    public P4PHttp.RequestFactory getRequestFactory() {
        return new P4PHttp.RequestFactory();
    }


    /** The session with the server once a state is loaded, else null. */
    public SessionInfo getSessionInfo() {
        // A new SessionInfo is built from the app id on each call.
        return appState != null && appState.getConfig() != null ? new SessionInfo(appState.getConfig().getAppId()) : null;
    }

    /** The ads of the kiosk, as loaded with the app state. */
    public AdProvider getAdProvider() {
        return adProvider;
    }

    /** Starts buying product in the store; null when no purchase could be started. */
    public Object startPurchase(Activity activity, lib.billing.store.AccountManager.PurchaseListener listener,
                                Product product, BillingItem item,
                                PurchaseContext context) {
        // Without a store item or a product no purchase is attempted.
        if (item == null || product == null) return null;
        return lib.billing.store.AccountManager.getInstance().purchase(activity, item, listener, context);
    }

    /**
     * Records a paid store purchase: a single issue for its day, a subscription of its profile
     * from today; a new one is posted as "evPayLibPurchaseSuccess". True when the document of the
     * purchase is accessible now.
     */
    public boolean processPurchase(PurchaseContext context, String receipt, boolean restored) {
        if (context == null || receipt == null) return false;
        Product product = context.product;
        Document doc = context.document;
        // A SINGLE product becomes an IssuePurchase for the document's id and date; any other type
        // becomes a DatedPurchase of the profile from now for the type's days.
        if (product.getType() == Product.Type.SINGLE) {
            purchaseManager.add(new PurchaseManager.IssuePurchase(product.getId(), doc.getId(), doc.getDate()));
        } else {
            purchaseManager.add(new PurchaseManager.DatedPurchase(product.getId(), doc.getProfileId(), getServerTime(), product.getType().days));
        }
        // A new purchase (not a restored one) goes on to the account service (ExternalAboManager).
        if (!restored) EventBus.post("evPayLibPurchaseSuccess", context);
        // Checked after the purchase is added, so the new purchase counts.
        return accessManager.hasAccess(doc);
    }

    /** Tells the app that access may have changed after a purchase. */
    public void refreshAccess() {
        notifyAccessChanged();
    }

    /** Texts the server sends with the configuration ("texts" in the config), by key. */
    public Map<String, String> getLocalTexts() {
        // Without a state or config an empty map is returned, never null.
        return appState != null && appState.getConfig() != null ? appState.getConfig().getTexts() : new HashMap<String, String>();
    }

    /** What loads the app's data; reload() fetches it from the server again. */
    public App getDataManager() {
        return this;
    }

    public void reload() {
        initApp(true);
    }

    public boolean isAutoDeleteEnabled() {
        return getPrefs().getBoolean("autoDeleteEnabled", false);
    }

    public void setAutoDeleteEnabled(boolean enabled) {
        getPrefsEditor().putBoolean("autoDeleteEnabled", enabled).apply();
    }

    /** Days a downloaded issue is kept when auto delete is on (at least 1). */
    public int getAutoDeleteCount() {
        // Seven days when nothing was set.
        return getPrefs().getInt("autoDeleteCount", 7);
    }

    public void setAutoDeleteCount(int count) {
        // Values below 1 are stored as 1, so 0 or -3 become 1.
        getPrefsEditor().putInt("autoDeleteCount", Math.max(1, count)).apply();
    }

    /** The activity that push notifications and deep links open. */
    public void setMainActivityClass(Class<? extends Activity> mainActivityClass) {
        this.mainActivityClass = mainActivityClass;
    }

    public Class<? extends Activity> getMainActivityClass() {
        return mainActivityClass;
    }

    /**
     * Null until setMainActivityClass is called; createContentIntent then falls back to the
     * launcher activity.
     */
    protected Class<? extends Activity> mainActivityClass;

    /** Loads a cloud document (one known only from the user's bookmarks) so it can be read. */
    public void loadFromCloud(Document document, Object target, boolean open, Object listener) {
        startDownload(document);
    }

    /** The store purchases of this device, in the shape the subscription service takes them. */
    public Purchase getPurchases() {
        return Purchase.of(purchaseManager.getPurchases(), issueManager);
    }

    /** Whether this build is for Amazon's store; it is for Google Play. */
    public boolean isAmazonStore() {
        return false;
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(this);
    }

    /** Loads the state for the current customer again (blocking), as reloadAccount. */
    public ServerApi.ServerResult syncWithServer(boolean notify) {
        return reloadAccount(notify);
    }

    /** Shows message to the user in the current activity, or as a toast without one. */
    public void showMessage(final String message) {
        if (message == null) return;
        // Posted to the main thread, so it may be called from any thread; the activity is looked
        // up when the task runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity a = getCurrentActivity();
                if (a instanceof P4PActivity) {
                    ((P4PActivity) a).showMessage(message);
                } else {
                    Toast.makeText(App.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    protected SsoManager ssoManager;
    /**
     * The state that ssoManager was built for.
     */
    protected AppState ssoState;

    /** The web login described by the current configuration's "SSO" section; null without one. */
    public synchronized SsoManager getSsoManager() {
        if (appState == null) return null;
        // Compared by identity: the manager is rebuilt only when the state object is replaced, and
        // a construction failure gives null until then.
        if (ssoState != appState) {
            ssoState = appState;
            try {
                ssoManager = new SsoManager(appState);
            } catch (Exception e) {
                ssoManager = null;
            }
        }
        return ssoManager;
    }

    /** The web login screen was closed: asks the server whether the web session still holds. */
    public void onSsoBrowserClosed() {
        SsoManager sso = getSsoManager();
        // Nothing happens while no SSO manager exists.
        if (sso != null) sso.refreshState();
    }

    /** The device's current user (the current account), whose settings are the active ones. */
    public UserSession getUserSession() {
        return new UserSession(AccountManager.getCurrent() != null ? AccountManager.getCurrent().getUid() : "default");
    }

    /** Whether the device has a tablet's screen (600 dp or more on the shorter side). */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether a download is queued or loading. */
    public synchronized boolean isDownloading() {
        for (ZipDownload d : downloads.values()) {
            // Any other state, such as DONE, does not count.
            if (d.getState() == ZipDownload.QUEUED || d.getState() == ZipDownload.LOADING) return true;
        }
        return false;
    }

    /**
     * Opens the main activity (the launcher activity before the main activity has been created),
     * with document as its start data ("documentId", see P4PActivity.handleStartData) when given.
     */
    public PendingIntent createContentIntent(Document document) {
        Intent intent = mainActivityClass != null ? new Intent(this, mainActivityClass)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Last fallback: an intent limited to this package when no launcher activity exists.
        if (intent == null) intent = new Intent().setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (document != null) intent.putExtra("documentId", document.getId());
        // The document id is the request code, so each document keeps its own pending intent and
        // FLAG_UPDATE_CURRENT only refreshes the extras of that document's intent; without a
        // document the code is 0.
        return PendingIntent.getActivity(this, document != null ? document.getId() : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected DownloadRegistry downloadRegistry;

    /** Which documents the auto download loaded. */
    public synchronized DownloadRegistry getDownloadRegistry() {
        // Made on first use under the instance lock.
        if (downloadRegistry == null) downloadRegistry = new DownloadRegistry();
        return downloadRegistry;
    }

    /** The context downloads are kept in: the application. */
    public Context getDownloadContext() {
        return this;
    }

    /** Notes document as chosen by the auto download. */
    public void markForAutoDownload(Document document) {
        // Registered by document id with the application as context.
        getDownloadRegistry().register(document.getId(), true, getDownloadContext());
    }

    /**
     * Starts loading document, as startDownload. Target, open and listener are for apps that open
     * the document once it is stored; App does not open it.
     */
    public boolean downloadDocument(Document document, Object target, boolean open, Object listener) {
        return startDownload(document);
    }
}
