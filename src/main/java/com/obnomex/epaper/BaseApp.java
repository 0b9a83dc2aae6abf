/*
 * Builds the e-paper application on top of the P4P app with regions, search, readers, login
 * restore and download cleanup. onCreate wires these together in a fixed order: it publishes the
 * instance, builds the region manager, runs the base setup and adds two access sessions. It then
 * restores logins, registers the init-done receivers, and configures search, the PDF reader
 * classes, cloud bookmarks and the HTML reader. Each later app state change passes through
 * onStateChanged, which updates regions and rechecks subscriptions. Subclasses supply the region
 * manager, search provider, tracker, account actions and the per-app strings and URLs.
 */
package com.obnomex.epaper;

import android.content.pm.ApplicationInfo;

import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.epaper.reader.RZArticleActivity;
import com.obnomex.epaper.reader.RZPdfReaderActivity;
import com.obnomex.epaper.service.AnalyticsTracker;
import com.obnomex.epaper.service.AutoDeleteTask;
import com.obnomex.epaper.service.AutoDownloadPushHandler;
import com.obnomex.epaper.service.BaseAction;
import com.obnomex.epaper.service.ParentAccessChecker;
import com.obnomex.epaper.service.RegionManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.p4p.tmgs.TmgsProvider;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.html.HtmlReader;
import com.obnomex.html.IssueHtmlReaderActivity;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.pdf.PdfSettings;
import com.obnomex.pushlib.PushService;

import de.oblelia.epaper.R;

import java.util.Date;

/**
 * The e-paper application on top of the P4P app: regions and the access that supplements get
 * through their newspaper.
 */
public abstract class BaseApp extends App {

    /**
     * Set at the start of onCreate and null before that, so getInstance must not be called
     * earlier.
     */
    private static BaseApp instance;

    protected RegionManager regionManager;
    /**
     * Created with the app and shared, so every caller of getDialogFactory gets the same factory.
     */
    protected final DialogFactory dialogFactory = new DialogFactory();

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Published first so that code reached from the rest of onCreate, including the base
        // setup, can already use getInstance.
        instance = this;
        // Built before super.onCreate and before any state change, because onStateChanged and
        // getPushTopic use it without a null check.
        regionManager = createRegionManager();
        super.onCreate();
        accessManager.addSession(regionManager);
        accessManager.addSession(new ParentAccessChecker());
        // Both helpers only register receivers for "evAppInitDone"; their real work runs when that
        // event arrives, not here.
        restoreLogins();
        deleteOldDownloadsAfterInit();
        TmgsManager.init(createTmgsProvider());
        PdfSettings.getInstance().readerActivityClass = RZPdfReaderActivity.class;
        PdfSettings.getInstance().articleActivityClass = RZArticleActivity.class;
        // the reader's page and article bookmarks go to the user's bookmarks (CloudBookmarkManager)
        AppEnvironment.cloudEnabled = true;
        new HtmlReader(IssueHtmlReaderActivity.class);
        AutoDownloadService.setPushHandler(new AutoDownloadPushHandler());
        // The tracking question is asked once, after the first start.
        if (!getPrefs().contains("trackingMessagePending")) getAnalyticsTracker().setTrackingMessagePending(true);
    }

    protected abstract RegionManager createRegionManager();

    /** The search provider of the app's full-text search. */
    protected abstract TmgsProvider createTmgsProvider();

    public RegionManager getRegionManager() {
        return regionManager;
    }

    @Override
    protected void onStateChanged(AppState state) {
        // Regions are first updated from the new state, and only then are subscriptions checked
        // with the purchase manager.
        regionManager.updateRegions(state);
        regionManager.checkSubscriptions(purchaseManager);
    }

    /** The app's analytics tracker (one instance, shared with the consent manager). */
    public abstract AnalyticsTracker getAnalyticsTracker();

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public String getAppId() {
        return environment.getDefaultAppId();
    }

    /** Keeps the current app state so that a restart shows what was shown. */
    public void saveState() {
        // Nothing is stored before the first app state exists.
        if (appState != null) dataStore.storeState(appState);
    }

    /** The user opened the kiosk's main issue. */
    public void onMainIssueOpened(Document document) {
        // Reported as the "issueOpen" event with "Kiosk" as category, using the tracker's helpers
        // for the issue's name and info.
        getAnalyticsTracker().trackEvent("issueOpen", "Kiosk", AnalyticsTracker.issueName(document), AnalyticsTracker.issueInfo(document));
    }

    protected abstract String getAppPackageName();

    public abstract String getCustomValue();

    public abstract String getAppShortName();

    public abstract String getNewsUrl();

    public abstract String getSudokuUrl();

    public abstract String getExtraValue();

    public abstract String getOverrideValue();

    /** The account login for the user's e-mail and password. */
    public abstract BaseAction createAboAction(String email, String password);

    /** The account login as stored on the device. */
    public abstract BaseAction createAboAction();

    public boolean isDebugMode() {
        // True when the debuggable flag bit is set in the application info, as it is in typical
        // debug builds.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isPortraitOnly() {
        return getResources().getBoolean(R.bool.portrait_only);
    }

    public boolean hasOpaquePopups() {
        return getResources().getBoolean(R.bool.opaque_popups);
    }

    public String getPrivacyUrl() {
        return environment.privacyUrl;
    }

    public String getTermsUrl() {
        return environment.termsUrl;
    }

    /** The server's address for older issues. */
    public String getRestoreUrl() {
        // Plain concatenation, so the server URL must end with a slash; for example, a server URL
        // ending in "/api/" gives one ending in "/api/restore".
        return getServerUrl() + "restore";
    }

    /** The oldest day of the issues the server lists; older ones must be restored. */
    public Date getMinAccessibleDate() {
        // Scans every document for the earliest date and returns null when the server lists none.
        // Example: documents dated the 5th, 3rd and 4th of a month give the 3rd.
        Date min = null;
        for (Document d : issueManager.getDocuments()) {
            if (min == null || d.getDate().before(min)) min = d.getDate();
        }
        return min;
    }

    public KioskFragment createKioskFragment() {
        return new KioskFragment();
    }

    /** Loads what a bookmark needs: the document it lies in. */
    public void downloadCloudEntry(CloudBookmark entry) {
        // Bookmarks without a document are skipped without any message.
        if (entry.getDocument() != null) startDownload(entry.getDocument());
    }

    /** Loads the document an entry (an article) lies in. */
    public void downloadDocumentEntry(Document document, String entryId) {
        startDownload(document);
    }

    public String getImpressumUrl() {
        return environment.imprintUrl;
    }

    /** The push topic of the issues of the chosen region. */
    public String getPushTopic() {
        // Example: region code "nord" gives "issues-nord", and no selected region gives
        // "issues-default".
        String region = regionManager.getSelectedRegionCodeOrNull();
        return "issues-" + (region != null ? region : "default");
    }

    /** Documents with a bookmark of the user are kept when old downloads are deleted. */
    public boolean isExcludedFromAutoDelete(Document document) {
        // Returns true at the first bookmark whose document id matches; with no bookmarks, every
        // document may be deleted.
        for (CloudBookmark b : CloudBookmarkManager.getInstance().getBookmarks(true)) {
            if (b.getDocumentId() == document.getId()) return true;
        }
        return false;
    }

    /** Re-checks the active logins once the app state has loaded (kept: the bus holds it weakly). */
    protected EventReceiver loginRechecker;

    /**
     * Brings back the subscription login stored at the last run (it is active again), and after
     * each app init checks every active login with its account service when it needs that.
     */
    protected void restoreLogins() {
        // A null action means there is nothing to restore; the receiver below is registered either
        // way.
        BaseAction login = createAboAction();
        if (login != null) {
            login.restore();
        }
        loginRechecker = new EventReceiver() {
            @Override
            public boolean onEvent(String event, Object data) {
                // Runs on every "evAppInitDone", not only the first. Each active login that needs
                // a recheck gets its own LoginTask on the app's executor.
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

    /** The channel of the app's own notifications: the one the push library shows on. */
    public String getNotificationChannelId() {
        return PushService.CHANNEL_ID;
    }

    /** Whether the device is a phone (not a tablet): the reader then keeps to portrait. */
    public boolean isPhone() {
        return !isTablet();
    }

    /** Deletes old downloads after each app init (kept: the bus holds it weakly). */
    protected EventReceiver autoDeleter;

    /**
     * After each app init, deletes the downloads older than the days the user keeps them, when
     * auto delete is on (service.AutoDeleteTask, in the background).
     */
    protected void deleteOldDownloadsAfterInit() {
        autoDeleter = new EventReceiver() {
            @Override
            public boolean onEvent(String event, Object data) {
                // The cleanup is handed to the app's executor so that the deletion does not run on
                // the thread that delivered the event.
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        new AutoDeleteTask().run();
                    }
                });
                return true;
            }
        };
        // Registered under the same event as the login recheck, so one init-done event triggers
        // both.
        EventBus.register("evAppInitDone", autoDeleter);
    }
}
