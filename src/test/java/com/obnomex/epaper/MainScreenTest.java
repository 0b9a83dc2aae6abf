/*
 * Robolectric tests of the main screen, each launching MainActivity from the launch intent with
 * onboarding and messages already marked as seen, so the kiosk comes up directly. After every tap
 * the main looper runs and the screen is drawn for 600 ms, so that animated menus and popups
 * settle before the assertions. Logins made by a test are cleared after it, so every test starts
 * logged out.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.menu.LoginFragment;
import com.obnomex.epaper.menu.MenuFragment;
import com.obnomex.epaper.menu.MenuMainFragment;
import com.obnomex.epaper.menu.RegionMenuFragment;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent;

import de.oblelia.epaper.IssueCategoryFilter;
import de.oblelia.epaper.IssueListProvider;
import de.oblelia.epaper.R;
import de.oblelia.epaper.RZApp;
import de.oblelia.epaper.StandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The main screen of a started app, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() throws IOException {
        // Started once for the class; every launched activity fetches from it.
        StandIn.start();
    }

    @After
    public void endLogins() {
        // Clears every active login, so that a test's login does not leave a logout button in the
        // next test's menu and kiosk.
        for (LoginResult l : LoginResult.getActiveLogins()) l.clearLogin();
    }

    private static ActivityController<MainActivity> start() {
        // Both marks are set before launch, so start goes straight to the kiosk.
        OnboardingFragment.markOnboardingShown();
        StandIn.markMessagesSeen();
        Intent launch = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        StandIn.awaitInit();
        // One second of looper time lets the splash run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the splash
        // The frames that follow let the first screen's animations end.
        frames(c.get().getWindow().getDecorView());
        return c;
    }

    private static void tap(View v) {
        // The root is taken before the click, since after a click that detaches v, getRootView
        // would return v itself and only v would be drawn.
        View screen = v.getRootView();
        v.performClick();
        frames(screen);
    }

    /** Runs the main looper and draws the screen for 600 ms, so animations end. */
    private static void frames(View screen) {
        // 15 steps of 40 ms make up the 600 ms. Drawing after each step lets view animations,
        // which advance as they are drawn, reach their end.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            screen.draw(new Canvas());
        }
    }

    private static Fragment menuPage(MainActivity main) {
        // The page currently shown inside the menu, such as the login page or the region page.
        return main.getMenuFragment().getNavigationFragment();
    }

    @Test
    public void theManifestsAppStartsWithRegionsSearchAndInjection() {
        // These checks run before any activity starts: the application class and the subclasses it
        // installs for the region manager and the search config.
        assertTrue(App.get() instanceof RZApp);
        assertTrue(BaseApp.getInstance().getRegionManager() instanceof IssueCategoryFilter);
        assertTrue(TmgsManager.getInstance().getConfig() instanceof IssueListProvider);
        MainActivity main = start().get();
        // Set by injection while the activity is created.
        assertNotNull(main.consentManager);
        assertEquals("Stadtausgabe", BaseApp.getInstance().getRegionManager().getSelectedRegion().getName());
    }

    @Test
    public void theTopBarSwitchesContentAndTheTabSurvivesRecreation() {
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        assertTrue(main.getCurrentContent() instanceof KioskFragment);
        tap(main.findViewById(R.id.mainTopBar_archiveBtn));
        assertTrue(main.getCurrentContent() instanceof ArchiveFragment);
        // The tab in use is marked by its activated state, and the other tab is not activated.
        assertTrue(main.findViewById(R.id.mainTopBar_archiveBtn).isActivated());
        assertFalse(main.findViewById(R.id.mainTopBar_kioskBtn).isActivated());

        // recreate destroys and rebuilds the activity, so the archive tab and its button state
        // must come back from saved state.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        main = c.get();
        assertTrue(main.getCurrentContent() instanceof ArchiveFragment);
        assertTrue(main.findViewById(R.id.mainTopBar_archiveBtn).isActivated());

        tap(main.findViewById(R.id.mainTopBar_searchBtn));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment"));
        // Switching tab also closes the search.
        tap(main.findViewById(R.id.mainTopBar_kioskBtn));
        assertTrue(main.getCurrentContent() instanceof KioskFragment);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment"));
    }

    @Test
    public void backClosesSearchThenTheMenuThenLeaves() {
        MainActivity main = start().get();
        tap(main.findViewById(R.id.mainTopBar_searchBtn));
        // Back closes the search first, then the open menu, and only after that finishes the
        // activity.
        main.onBackPressed();
        frames(main.getWindow().getDecorView());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment"));

        tap(main.findViewById(R.id.mainTopBar_menuBtn));
        assertTrue(main.isMenuOpen());
        main.onBackPressed();
        frames(main.getWindow().getDecorView());
        assertFalse(main.isMenuOpen());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theKioskLoginButtonOpensTheLoginPageAndTheMenuFollowsTheLogin() {
        MainActivity main = start().get();
        // The kiosk's login button opens the menu directly on its login page.
        tap(main.findViewById(R.id.kiosk_loginButton));
        assertTrue(main.isMenuOpen());
        LoginFragment login = (LoginFragment) menuPage(main);
        ((EditText) login.getView().findViewById(R.id.login_loginEditText)).setText("anna@example.org");
        ((EditText) login.getView().findViewById(R.id.login_passwordEditText)).setText("geheim1");
        tap(login.getView().findViewById(R.id.login_loginBtn));
        // Waits for the login request to the server to produce an active login.
        StandIn.await(() -> !LoginResult.getActiveLogins().isEmpty());
        AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the success dialog, after which the menu is back on its
        // main page.
        tap(success.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(menuPage(main) instanceof MenuMainFragment);

        View root = menuPage(main).getView();
        assertEquals(View.GONE, root.findViewById(R.id.menu_loginBtn).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.menu_logoutBtn).getVisibility());
        // The kiosk's button text switches to logout as well.
        assertEquals(main.getString(R.string.kiosk_logout_button),
                ((TextView) main.findViewById(R.id.kiosk_loginButton)).getText().toString());
    }

    @Test
    public void theMenuOpensItsPagesByRouteOrRowAndGoesBack() {
        MainActivity main = start().get();
        tap(main.findViewById(R.id.kiosk_regionButton));
        assertTrue(main.isMenuOpen());
        assertTrue(menuPage(main) instanceof RegionMenuFragment);
        // Opened by route from the kiosk, the region page is closed by back together with the
        // whole menu.
        tap(main.findViewById(R.id.menu_backBtn));
        assertFalse(main.isMenuOpen());

        tap(main.findViewById(R.id.mainTopBar_menuBtn));
        View root = main.getMenuFragment().getRootFragment().getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.menu_loginBtn).getVisibility());
        tap(root.findViewById(R.id.menu_regionBtn));
        assertTrue(menuPage(main) instanceof RegionMenuFragment);
        // Opened from a menu row, the region page goes back to the main page, and the menu stays
        // open.
        tap(main.findViewById(R.id.menu_backBtn));
        assertTrue(menuPage(main) instanceof MenuMainFragment);
        assertTrue(main.isMenuOpen());

        // Archive rows in the menu switch the main content.
        tap(root.findViewById(R.id.menu_archiveBtn));
        assertTrue(main.getCurrentContent() instanceof ArchiveFragment);
    }

    @Test
    public void theKioskShowsTheNewestIssueAndItsCalendarPicksAnother() {
        MainActivity main = start().get();
        TextView date = main.findViewById(R.id.kiosk_mainItem).findViewById(R.id.issue_dateTextView);
        tap(main.findViewById(R.id.kiosk_mainCover_dateButton));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView days = popup.getContentView().findViewById(R.id.kiosk_calendar_listView);
        assertEquals(5, days.getAdapter().getCount());
        View newest = days.getAdapter().getView(0, null, days);
        View second = days.getAdapter().getView(1, null, days);
        // The newest day is disabled in the calendar, and its title equals the date on the main
        // item, so it is the one already shown.
        assertFalse(newest.isEnabled());
        assertEquals(text(newest), date.getText().toString());

        // Picking the second day closes the popup, and the main item then shows that day's date.
        days.performItemClick(second, 1, days.getAdapter().getItemId(1));
        frames(main.getWindow().getDecorView());
        assertFalse(popup.isShowing());
        assertEquals(text(second), date.getText().toString());
    }

    private static String text(View calendarRow) {
        return ((TextView) calendarRow.findViewById(R.id.kiosk_calendarItem_title)).getText().toString();
    }

    @Test
    public void theKioskCarouselsListTheMagazinesAndBrochuresAndOpenThem() {
        MainActivity main = start().get();
        RecyclerView magazines = main.findViewById(R.id.kiosk_beilageRecyclerView);
        RecyclerView brochures = main.findViewById(R.id.kiosk_supplementsRecyclerView);
        // Two magazines and one brochure, the same issues that the archive's magazine and brochure
        // sections list.
        assertEquals(2, magazines.getAdapter().getItemCount());
        assertEquals(1, brochures.getAdapter().getItemCount());
        // Tapping the brochure opens the buy popup under the same bigPopup tag that the archive
        // uses.
        tap(brochures.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof BuyFragment);
    }

    @Test
    public void kioskAdsOpenTheirPageOrTheirIssue() {
        MainActivity main = start().get();
        tap(main.findViewById(R.id.kioskAd1).findViewById(R.id.kioskAdBtn));
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("bigPopup");
        assertTrue(page instanceof WebViewFragment);
        // The first ad's page address is handed to the web view fragment in its arguments.
        assertEquals("https://www.example.org/", page.getArguments().getString("extraUrl"));
        // The web page is removed before the next tap, so that the next bigPopup lookup finds the
        // new fragment.
        main.removeOverlayFragments();
        frames(main.getWindow().getDecorView());

        tap(main.findViewById(R.id.kioskAd2).findViewById(R.id.kioskAdBtn));
        Fragment buy = main.getSupportFragmentManager().findFragmentByTag("bigPopup");
        assertTrue(buy instanceof BuyFragment);
        // The second ad names issue 3001, which opens its buy popup.
        assertEquals(3001, buy.getArguments().getInt("issueId"));
    }

    @Test
    public void privacySettingsShowTheConsentPanelAndItsGrantsSwitchTracking() {
        MainActivity main = start().get();
        tap(main.findViewById(R.id.mainTopBar_menuBtn));
        ViewGroup content = main.findViewById(android.R.id.content);
        // The consent panel is added as a child view of the content root, not as a fragment, so it
        // is detected by counting the children.
        int views = content.getChildCount();
        tap(main.getMenuFragment().getRootFragment().getView().findViewById(R.id.menu_cmpBtn));
        assertEquals(views + 1, content.getChildCount());
        // Tapping the added panel removes it again.
        tap(content.getChildAt(views));
        assertEquals(views, content.getChildCount());

        Map<String, GDPRPurposeGrants> grants = new HashMap<>();
        grants.put("5e542b3a4cd8884eb41b5a72", new GDPRPurposeGrants(false));
        grants.put("5f1aada6b8e05c306c0597d7", new GDPRPurposeGrants(true));
        // Delivers a consent result the way the consent library's client callback would, with one
        // purpose refused and one granted. As a result tracking stays off, and ad personalization
        // is stored as allowed.
        main.consentManager.new SpClientImpl().onSpFinished(new SPConsents(new SPGDPRConsent(new GDPRConsent(grants))));
        assertFalse(BaseApp.getInstance().getAnalyticsTracker().isEnabled());
        assertTrue(App.getPrefs().getBoolean("ad_personalization_allowed_key", false));
    }
}
