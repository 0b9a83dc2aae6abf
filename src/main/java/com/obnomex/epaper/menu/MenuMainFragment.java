/*
 * Builds the app's main settings menu and routes each entry to a screen, popup, intent or dialog.
 * onCreateView looks up the rows and attaches this fragment as the click and editor listener.
 * onClick compares the clicked view with the stored fields and then tracks the click. Web pages
 * open as WebViewFragment or PrivacyFragment popups and the menu then closes. Settings pages are
 * pushed on the navigation parent without closing the menu. The purchase restore reports back
 * through onRestoreResult and the progress callbacks, which toggle the restore entry.
 */
package com.obnomex.epaper.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.PrivacyFragment;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.epaper.consent.ConsentManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.RestorePurchasesTask;
import com.obnomex.p4p.Storage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AppConfig;
import com.obnomex.p4p.model.AppMessages;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.util.gui.ViewCallback;

import de.oblelia.epaper.ExternalAboManager;
import de.oblelia.epaper.R;

import java.util.List;

/**
 * Root settings menu. onCreateView binds every entry to this click listener, and onClick
 * dispatches them. The login and message rows are refreshed on resume and on bus events.
 * cmpManager is assigned from outside through MenuCmpBinder.
 */
public class MenuMainFragment extends HiltFragmentBase implements View.OnClickListener, TextView.OnEditorActionListener, RestorePurchasesTask.Listener, ViewCallback, EventReceiver, ActionCallback {

    /**
     * Package-private so MenuCmpBinder can assign it. The consent entry in onClick assumes it is
     * set before the first click.
     */
    ConsentManager cmpManager;

    /**
     * Its text becomes the search query when the search entry is clicked or an editor action
     * fires.
     */
    private EditText searchEditText;
    /**
     * All of these are set in onCreateView. onClick matches against them by identity, so an entry
     * that onCreateView never assigns never matches. deleteAccountContainer only has its
     * visibility switched.
     */
    private View searchButton, kioskButton, archiveButton, sudokuButton, newsButton, regionButton, autoDeleteButton, pushButton, appIdButton, googlePlaySubscriptionsButton, restoreButton, inappMsgButton, helloMsgButton, updateMsgButton, feedbackButton, datenschutzButton, impressumButton, agbButton, couponButton, autoDownloadButton, cmpButton, deleteAccountButton, deleteAccountContainer;

    /**
     * updateLoginState shows either loginButton or logoutContainer, never both.
     */
    private Button loginButton, logoutButton;
    private ViewGroup logoutContainer;
    /**
     * Shows the user name of an ExternalAboManager login and is hidden otherwise.
     */
    private TextView loggedUserStatus;

    /**
     * Opens a WebViewFragment with the given extras ("extraTitle" plus either "extraUrl" or
     * "extraData") and closes the menu.
     */
    private void showFragment(Bundle extras) {
        // Each call creates a fresh WebViewFragment, and every caller here sets either "extraUrl"
        // or "extraData", never both.
        WebViewFragment f = new WebViewFragment();
        f.setArguments(extras);
        getMainActivity().showPopup(f);
        getMainActivity().closeMenu(true);
    }

    /**
     * Does nothing at all unless the activity is alive and the app state holds both config and
     * session. No popup is shown in that case either.
     */
    public static void sendFeedbackEmail(Activity a, String title) {
        // Built before the guard; when the guard fails, it is dropped without being used.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        if (a != null && !a.isFinishing() && App.get().getAppState() != null && App.get().getAppState().getConfig() != null && App.get().getSessionInfo() != null) {
            AppConfig config = App.get().getAppState().getConfig();
            // The address is picked by current language, falling back to the "de" entry when that
            // is missing or empty. If both are absent, the mail opens without a recipient.
            String email = config.getFeedbackEmails().get(AppSettings.getInstance().getLanguage());
            if (email == null || email.length() == 0) {
                // Example: language "en" with no "en" entry, or an empty one, falls back to the
                // "de" address.
                email = config.getFeedbackEmails().get("de");
            }
            // ACTION_SENDTO with a bare "mailto:" limits the choice of handlers to mail apps.
            i.setData(Uri.parse("mailto:"));
            if (email != null) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }
            // A null title uses the default subject string.
            i.putExtra(Intent.EXTRA_SUBJECT, title == null ? a.getString(R.string.feedback_email_subject) : title);
            String ressort = AppSettings.getInstance().getRessort();
            String customerId = AppSettings.getInstance().getCustomerId();
            String appVersionName = AppSettings.getAppVersionName(a) + "(" + AppSettings.getAppVersionCode(a) + ")";
            String firmware = AppSettings.getOsVersion();
            String bundleId = AppEnvironment.AppVersion.getApplicationId();
            String memory;
            // Throwable is caught so a failing storage lookup still produces a mail, with the
            // "unknown" text in place of the free space.
            try {
                // The free bytes of the active storage, formatted for display.
                memory = com.obnomex.util.FormatUtils.formatFileSize(Storage.get().getActiveStorage(false).getFreeBytes());
            } catch (Throwable e) {
                memory = a.getString(R.string.feedback_email_storage_unknown);
            }
            // The format resource takes six arguments in this order: version as "name(code)" (e.g.
            // "1.2(34)"), OS version, bundle id, customer id, ressort, free space. Reordering here
            // means reordering the resource. The result is HTML, rendered before sending.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(a.getString(R.string.feedback_email_content_start), appVersionName, firmware, bundleId, customerId, ressort, memory)));
            try {
                // Started from the given activity. ActivityNotFoundException means no installed
                // app handles mailto, and a dialog says so instead.
                a.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // The dialog shows the NoEmail text with a single OK button that only dismisses
                // it.
                BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.NoEmail).setNeutralButton(a.getString(R.string.ok), null).show(a);
            }
        }
    }

    /**
     * The inbox entry is enabled only when at least one in-app message exists. The hello and
     * update entries are shown only when the loaded config carries non-empty texts for them. The
     * null checks on the views let this run before onCreateView.
     */
    private void updateMessageButtons() {
        InappMessageManager msgClient = InappMessageManager.getInstance();
        // The manager may be missing or may return a null list; either case leaves the inbox entry
        // disabled.
        boolean showBadge = msgClient != null && InappMessageManager.getInstance().getAllMessages() != null && InappMessageManager.getInstance().getAllMessages().size() > 0;
        if (inappMsgButton != null) {
            // Disabled rather than hidden, so the inbox row keeps its place in the menu.
            inappMsgButton.setEnabled(showBadge);
        }
        boolean showHello = false;
        boolean showUpdate = false;
        // The texts count only once the app state is ready and has a config; until then, both
        // entries stay hidden.
        if (App.get().getAppState() != null && App.get().getAppState().isReady() && App.get().getAppState().getConfig() != null) {
            AppMessages appMessages = App.get().getAppState().getConfig().getAppMessages();
            if (appMessages != null) {
                String helloText = appMessages.getHelloText();
                String updateText = appMessages.getUpdateText();
                showHello = helloText != null && helloText.length() > 0;
                showUpdate = updateText != null && updateText.length() > 0;
            }
        }
        if (helloMsgButton != null) {
            // GONE removes the rows from the layout, so missing texts leave no gap.
            helloMsgButton.setVisibility(showHello ? View.VISIBLE : View.GONE);
        }
        if (updateMsgButton != null) {
            updateMsgButton.setVisibility(showUpdate ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the logout and delete-account rows when any login is active, otherwise the login
     * button. Unlike updateMessageButtons, this relies on the views from onCreateView existing.
     */
    private void updateLoginState() {
        List<LoginResult> loginResults = LoginResult.getActiveLogins();
        // getActiveLogins is used as non-null, and an empty list means logged out. Example: one
        // active login shows the logout and delete-account rows and hides login, while none does
        // the reverse.
        boolean hasLogins = !loginResults.isEmpty();
        logoutContainer.setVisibility(hasLogins ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(hasLogins ? View.GONE : View.VISIBLE);
        // Hidden first so a name from an earlier login never stays visible.
        loggedUserStatus.setVisibility(View.GONE);
        deleteAccountContainer.setVisibility(hasLogins ? View.VISIBLE : View.GONE);

        // Only the first active login decides the status line, and only when it is an
        // ExternalAboManager with a non-null user name.
        LoginResult currentLogin = hasLogins ? loginResults.get(0) : null;
        if (currentLogin instanceof ExternalAboManager) {
            String username = ((ExternalAboManager) currentLogin).getUsername();
            if (username != null) {
                // The name is inserted into an HTML string resource and rendered, so markup in the
                // resource formats it.
                loggedUserStatus.setText(Html.fromHtml(getString(R.string.menu_logged_user_status, username)));
                loggedUserStatus.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every lookup is followed by setOnClickListener, so an id missing from the layout makes
        // findViewById return null and the call throw; the layout and the ids must stay in step.
        View root = inflater.inflate(R.layout.menu_main_fragment, container, false);

        // The search field reports keyboard actions to onEditorAction instead of sending clicks.
        searchEditText = root.findViewById(R.id.menu_searchEditText);
        searchEditText.setOnEditorActionListener(this);
        searchButton = root.findViewById(R.id.menu_searchBtn);
        searchButton.setOnClickListener(this);
        kioskButton = root.findViewById(R.id.menu_kioskBtn);
        kioskButton.setOnClickListener(this);
        archiveButton = root.findViewById(R.id.menu_archiveBtn);
        archiveButton.setOnClickListener(this);
        sudokuButton = root.findViewById(R.id.menu_sudokuBtn);
        sudokuButton.setOnClickListener(this);
        newsButton = root.findViewById(R.id.menu_newsBtn);
        newsButton.setOnClickListener(this);

        loginButton = root.findViewById(R.id.menu_loginBtn);
        loginButton.setOnClickListener(this);
        logoutButton = root.findViewById(R.id.menu_logoutBtn);
        logoutButton.setOnClickListener(this);
        logoutContainer = root.findViewById(R.id.logout_container);
        // The container and the status line get no listener; only their visibility changes.
        loggedUserStatus = root.findViewById(R.id.menu_loggedUserStatus);

        couponButton = root.findViewById(R.id.menu_couponBtn);
        couponButton.setOnClickListener(this);
        regionButton = root.findViewById(R.id.menu_regionBtn);
        regionButton.setOnClickListener(this);
        autoDeleteButton = root.findViewById(R.id.menu_autoDeleteBtn);
        autoDeleteButton.setOnClickListener(this);
        autoDownloadButton = root.findViewById(R.id.menu_autoDownloadBtn);
        autoDownloadButton.setOnClickListener(this);
        pushButton = root.findViewById(R.id.menu_pushBtn);
        pushButton.setOnClickListener(this);
        appIdButton = root.findViewById(R.id.menu_appIdBtn);
        appIdButton.setOnClickListener(this);
        googlePlaySubscriptionsButton = root.findViewById(R.id.menu_googlePlaySubscriptionsBtn);
        googlePlaySubscriptionsButton.setOnClickListener(this);
        restoreButton = root.findViewById(R.id.menu_restoreBtn);
        restoreButton.setOnClickListener(this);

        inappMsgButton = root.findViewById(R.id.menu_inappMsgBtn);
        inappMsgButton.setOnClickListener(this);
        helloMsgButton = root.findViewById(R.id.menu_helloMsgBtn);
        helloMsgButton.setOnClickListener(this);
        updateMsgButton = root.findViewById(R.id.menu_updateMsgBtn);
        updateMsgButton.setOnClickListener(this);

        feedbackButton = root.findViewById(R.id.menu_feedbackBtn);
        feedbackButton.setOnClickListener(this);
        datenschutzButton = root.findViewById(R.id.menu_datenschutzBtn);
        datenschutzButton.setOnClickListener(this);
        cmpButton = root.findViewById(R.id.menu_cmpBtn);
        cmpButton.setOnClickListener(this);
        agbButton = root.findViewById(R.id.menu_agbBtn);
        agbButton.setOnClickListener(this);
        impressumButton = root.findViewById(R.id.menu_impressumBtn);
        impressumButton.setOnClickListener(this);
        deleteAccountButton = root.findViewById(R.id.menu_delete_account);
        deleteAccountButton.setOnClickListener(this);
        deleteAccountContainer = root.findViewById(R.id.delete_account_container);

        return root;
    }

    /**
     * Re-enables the entry disabled at click time and reports the outcome.
     */
    @Override
    public void onRestoreResult(boolean success) {
        // Called when the restore task finishes. The entry is enabled again whatever the outcome,
        // so a failed restore can be retried, and the result dialog opens on the current activity.
        String text = getString(success ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
        restoreButton.setEnabled(true);
        BaseApp.getInstance().getDialogFactory().newDialog(text).setNeutralButton(getString(R.string.ok), null).show(getActivity());
    }

    @Override
    public void hideProgress() {
        // Progress callbacks from the restore task keep the entry disabled while progress shows
        // and enable it again afterwards.
        restoreButton.setEnabled(true);
    }

    @Override
    public void showProgress() {
        restoreButton.setEnabled(false);
    }

    /**
     * Entries are matched by identity with the stored views. After handling, any TextView click is
     * tracked with its label text; other views are not tracked.
     */
    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            // A null editable gives a null query, which is passed on to showSearch unchanged.
            String searchString = searchEditText.getText() == null ? null : searchEditText.getText().toString();
            getMainActivity().showSearch(searchString, true);
            getMainActivity().closeMenu(true);
        } else if (view == kioskButton) {
            // Navigation entries switch MainActivity's main content and then close the menu.
            getMainActivity().showKiosk();
            getMainActivity().closeMenu(true);
        } else if (view == archiveButton) {
            getMainActivity().showArchiveDefault();
            getMainActivity().closeMenu(true);
        } else if (view == sudokuButton) {
            // Sudoku and news open URLs supplied by the app subclass in a WebViewFragment popup,
            // titled with the entry's label.
            Bundle extras = new Bundle();
            extras.putString("extraTitle", getString(R.string.menu_sudoku_button));
            extras.putString("extraUrl", BaseApp.getInstance().getSudokuUrl());
            showFragment(extras);
        } else if (view == newsButton) {
            Bundle extras = new Bundle();
            extras.putString("extraTitle", getString(R.string.menu_news_button));
            extras.putString("extraUrl", BaseApp.getInstance().getNewsUrl());
            showFragment(extras);
        } else if (view == loginButton) {
            // Pushed only when no login is active; otherwise the click does nothing.
            BaseChildFragment f = LoginResult.getActiveLogins().isEmpty() ? new LoginFragment() : null;
            if (f != null) {
                getNavigationParent().showFragment(f, this, true);
            }
        } else if (view == logoutButton) {
            // The list is taken when the dialog opens. Confirming logs out exactly those logins.
            List<LoginResult> loginResults = LoginResult.getActiveLogins();
            // Nothing changes until the user confirms, because the No button has no action.
            BaseApp.getInstance().getDialogFactory()
                    .newDialogFromRes(R.string.logout_question)
                    .setNegativeButton(getString(R.string.nein), null)
                    .setPositiveButton(getString(R.string.ja), new Runnable() {
                        @Override
                        public void run() {
                            for (LoginResult lr : loginResults) {
                                lr.logout();
                            }
                        }
                    })
                    .show(getActivity());
        } else if (view == couponButton) {
            // Settings pages are pushed on the navigation parent with this fragment passed along,
            // and the menu is not closed for them.
            getNavigationParent().showFragment(new CouponFragment(), this, true);
        } else if (view == regionButton) {
            getNavigationParent().showFragment(new RegionMenuFragment(), this, true);
        } else if (view == autoDeleteButton) {
            getNavigationParent().showFragment(new AutoDeleteFragment(), this, true);
        } else if (view == autoDownloadButton) {
            getNavigationParent().showFragment(new AutoDownloadFragment(), this, true);
        } else if (view == pushButton) {
            getNavigationParent().showFragment(new PushSettingsFragment(), this, true);
        } else if (view == appIdButton) {
            getNavigationParent().showFragment(new AppIdFragment(), this, true);
        } else if (view == googlePlaySubscriptionsButton) {
            // ACTION_VIEW lets the system choose which app opens the store's subscription page.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(intent);
        } else if (view == restoreButton) {
            // This fragment serves as both listener and progress callback. Disabling the entry
            // prevents a second restore until onRestoreResult or hideProgress re-enables it.
            new RestorePurchasesTask(this, this).execute();
            restoreButton.setEnabled(false);
        } else if (view == inappMsgButton) {
            // The clicked view is handed to MainActivity along with the request to list all in-app
            // messages.
            getMainActivity().layoutShowAllInappMessages(view);
            getMainActivity().closeMenu(true);
        } else if (view == helloMsgButton) {
            getMainActivity().showHelloMessages(false);
            getMainActivity().closeMenu(true);
        } else if (view == updateMsgButton) {
            getMainActivity().showUpdateMessage(false);
            getMainActivity().closeMenu(true);
        } else if (view == feedbackButton) {
            // Passing no title selects the default subject. The menu closes even when the mail app
            // cannot be started or the guard skips sending.
            sendFeedbackEmail(getActivity(), null);
            getMainActivity().closeMenu(true);
        } else if (view == datenschutzButton) {
            Bundle extras = new Bundle();
            extras.putString("extraTitle", getString(R.string.menu_datenschutz_button));
            // Source order is: the config "privacyUrl"; else the local "privacy" text, passed as
            // data; else the built-in privacy URL. Unlike the other pages, it opens in
            // PrivacyFragment.
            String privacyUrl = App.get().getAppState() == null || App.get().getAppState().getConfig() == null ? null : App.get().getAppState().getConfig().getUrl("privacyUrl");
            // length() <= 0 treats an empty config value the same as a missing one.
            if (privacyUrl == null || privacyUrl.length() <= 0) {
                String privacyText = App.get().getLocalTexts().get("privacy");
                if (privacyText != null && privacyText.length() > 0) {
                    extras.putString("extraData", privacyText);
                } else {
                    extras.putString("extraUrl", BaseApp.getInstance().getPrivacyUrl());
                }
            } else {
                extras.putString("extraUrl", privacyUrl);
            }
            PrivacyFragment f = new PrivacyFragment();
            f.setArguments(extras);
            getMainActivity().showPopup(f);
            getMainActivity().closeMenu(true);
        } else if (view == cmpButton) {
            // The consent manager receives the hosting activity, and the menu is not closed here.
            cmpManager.loadPrivacyManager(requireActivity());
        } else if (view == agbButton) {
            Bundle extras = new Bundle();
            extras.putString("extraTitle", getString(R.string.menu_agb_button));
            // Same order as privacy, with "termsOfUseUrl" and the local "termsOfUse" text.
            String agbUrl = App.get().getAppState() == null || App.get().getAppState().getConfig() == null ? null : App.get().getAppState().getConfig().getUrl("termsOfUseUrl");
            if (agbUrl == null || agbUrl.length() <= 0) {
                String agbText = App.get().getLocalTexts().get("termsOfUse");
                if (agbText != null && agbText.length() > 0) {
                    extras.putString("extraData", agbText);
                } else {
                    extras.putString("extraUrl", BaseApp.getInstance().getTermsUrl());
                }
            } else {
                extras.putString("extraUrl", agbUrl);
            }
            // The terms page opens in a WebViewFragment through showFragment, unlike the privacy
            // page.
            showFragment(extras);
        } else if (view == impressumButton) {
            Bundle extras = new Bundle();
            extras.putString("extraTitle", getString(R.string.menu_impressum_button));
            // Same order as privacy, with "impressumUrl" and the local "impressum" text.
            String impressumUrl = App.get().getAppState() == null || App.get().getAppState().getConfig() == null ? null : App.get().getAppState().getConfig().getUrl("impressumUrl");
            if (impressumUrl == null || impressumUrl.length() <= 0) {
                String impressumText = App.get().getLocalTexts().get("impressum");
                if (impressumText != null && impressumText.length() > 0) {
                    extras.putString("extraData", impressumText);
                } else {
                    extras.putString("extraUrl", BaseApp.getInstance().getImpressumUrl());
                }
            } else {
                extras.putString("extraUrl", impressumUrl);
            }
            showFragment(extras);
        } else if (view == deleteAccountButton) {
            Bundle extras = new Bundle();
            extras.putString("extraTitle", getString(R.string.menu_delete_account_button));
            AppState appState = App.get().getAppState();
            // A null app state or config is treated as having no configured value.
            String url = appState == null || appState.getConfig() == null ? null : appState.getConfig().getUrl("deleteAccountUrl");
            // Unlike the entries above, only a null value from config triggers the fixed address.
            // There is no local-text step.
            if (url == null) {
                url = "https://digital.epaper.example/anmelden.html";
            }
            extras.putString("extraUrl", url);
            // Opens in a WebViewFragment, like the terms and imprint pages.
            showFragment(extras);
        }

        // Runs after every branch, including entries that only open a dialog, so a logout click is
        // tracked when the dialog opens and not when it is confirmed. Buttons are TextView
        // subclasses, so most entries qualify. The label, the current screen name and
        // "Einstellungsmenu" go to the tracker.
        if (view instanceof TextView) {
            BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", getMainActivity().getCurrentFragmentName(), "Einstellungsmenu", ((TextView) view).getText().toString());
        }
    }

    /**
     * Any editor action on the search field takes the button's path. Returning true consumes the
     * action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == searchEditText) {
            // performClick goes through onClick, so a search from the keyboard also closes the
            // menu and is tracked like a tap.
            if (searchEditText.getText() != null) {
                searchButton.performClick();
            }
        }
        // Actions from any other view are consumed as well.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume. State may have changed while the menu was hidden, so both
        // parts are refreshed right away.
        EventBus.register("evLoginStateChanged", this);
        EventBus.register("evAppInitDone", this);
        // Runs after onCreateView in the fragment lifecycle, so the views that updateLoginState
        // needs already exist here.
        updateMessageButtons();
        updateLoginState();
    }

    /**
     * Forwards the action to every child fragment that implements ActionCallback.
     */
    @Override
    public void onAction() {
        // Only the direct children of this fragment's child manager are asked; fragments nested
        // deeper are not visited.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ActionCallback) {
                ((ActionCallback) f).onAction();
            }
        }
    }

    @Override
    public boolean onEvent(String name, Object data) {
        // Returns false while detached so no view is touched.
        if (!isAdded() || isRemoving()) {
            return false;
        }
        // A login change touches only the login rows. Init done refreshes both parts, because the
        // message rows depend on the loaded config.
        if (name != null && name.equals("evLoginStateChanged")) {
            updateLoginState();
        } else if (name != null && name.equals("evAppInitDone")) {
            updateMessageButtons();
            updateLoginState();
        }
        return true;
    }
}
