/*
 * Exercises the popups MainActivity opens from its menu drawer and from app state. These are
 * message popups for the hello and update texts, the in-app message inbox, web popups for links
 * and info pages, the privacy switch, dialogs and drop-down popups from the dialog factory, and
 * the menu's navigation stack. menu() taps the menu button and then drives slide() until the
 * drawer is open, because the drawer moves only as frames are drawn. Popups are found under the
 * fragment tag "bigPopup" and inspected through the Robolectric shadow of their WebView, which
 * records loaded URLs and data. Tests that edit the server's files restore them in finally blocks.
 */
package com.obnomex.epaper;

import static com.obnomex.epaper.ArchiveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.menu.MenuMainFragment;
import com.obnomex.epaper.menu.RegionMenuFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.PublisherServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Message and web popups, info and privacy pages, dialogs and the navigation stack. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

    /**
     * Started once per class; tests build the page addresses they expect from its url().
     */
    private static PublisherServer server;
    private MainActivity main;

    @BeforeClass
    public static void server() throws IOException {
        server = StandIn.start();
    }

    /**
     * ArchiveTest.start() brings up MainActivity; the result is kept for the helpers below.
     */
    private void start() {
        main = ArchiveTest.start();
    }

    /** Opens the menu drawer and taps one of its entries. */
    private void menu(int entry) {
        tap(main.findViewById(R.id.mainTopBar_menuBtn));
        // The entry is tapped only once the drawer is fully open; slide fails the test if it never
        // opens.
        slide(true);
        tap(main.findViewById(entry));
    }

    /** Draws frames until the drawer has slid open or shut. */
    private void slide(boolean open) {
        // Each round moves the main looper on by 16 ms, about one frame, and draws the decor view
        // so the drawer's animation advances. After at most 100 rounds, about 1.6 s, the assertion
        // below decides.
        View decor = main.getWindow().getDecorView();
        for (int i = 0; i < 100 && main.isMenuOpen() != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas());
        }
        assertEquals(open, main.isMenuOpen());
    }

    /**
     * Message popups here are DialogMessageFragment and link or info pages are plain
     * WebViewFragment, both under the same tag.
     */
    private WebViewFragment popup() {
        return (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("bigPopup");
    }

    /**
     * The shadow exposes what the content WebView was asked to load, its history calls and its
     * WebViewClient.
     */
    private static ShadowWebView web(WebViewFragment f) {
        return shadowOf((WebView) f.getView().findViewById(R.id.webview_ContentWebView));
    }

    private static String title(WebViewFragment f) {
        return ((TextView) f.getView().findViewById(R.id.navigation_TitleTextView)).getText().toString();
    }

    @Test
    public void helloAndUpdateTextsOpenAsMessagePopupsFromTheMenu() {
        start();
        menu(R.id.menu_helloMsgBtn);
        assertTrue(popup() instanceof DialogMessageFragment);
        assertEquals(main.getString(R.string.menu_hello_message), title(popup()));
        // Message popups pass their HTML to loadDataWithBaseURL, so the text is checked in the
        // recorded data.
        assertTrue(web(popup()).getLastLoadDataWithBaseURL().data.contains("Willkommen bei Ihrer digitalen Zeitung"));
        // Opening the hello text clears the config's new-hello flag.
        assertFalse(App.get().getAppState().getConfig().getAppMessages().hasNewHello());
        // dismiss() is committed asynchronously, so the looper is idled before the next popup
        // opens under the same tag.
        popup().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        menu(R.id.menu_updateMsgBtn);
        assertEquals(main.getString(R.string.menu_update_message), title(popup()));
        assertTrue(web(popup()).getLastLoadDataWithBaseURL().data.contains("neue Version der App"));
    }

    /** The titles of the message popups on screen, oldest first. */
    private List<String> messagePopups() {
        List<String> titles = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only DialogMessageFragment counts, so web popups and other fragments are skipped.
            if (f instanceof DialogMessageFragment) titles.add(title((WebViewFragment) f));
        }
        return titles;
    }

    @Test
    public void newHelloAndUpdateTextsShowOnceWhenTheStateIsReady() throws IOException {
        start();
        assertEquals(List.of(), messagePopups());   // seen at an earlier start
        File config = new File(StandIn.data(), "config.json");
        String seen = Files.readString(config.toPath());
        // Changing the ids h1 and u1 to h2 and u2 in config.json makes both texts new, so after
        // the reload both popups appear, hello before update.
        Files.writeString(config.toPath(), seen.replace("\"h1\"", "\"h2\"").replace("\"u1\"", "\"u2\""));
        try {
            App.get().reload();
            StandIn.awaitInit();
            assertEquals(List.of(main.getString(R.string.menu_hello_message), main.getString(R.string.menu_update_message)), messagePopups());
            // Once both are dismissed, a second reload shows none, because the new ids now count
            // as seen.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogMessageFragment) ((DialogMessageFragment) f).dismiss();
            }
            shadowOf(Looper.getMainLooper()).idle();
            App.get().reload();
            StandIn.awaitInit();
            assertEquals(List.of(), messagePopups());
        } finally {
            Files.writeString(config.toPath(), seen);
        }
    }

    @Test
    public void theInboxShowsTheFirstMessageAndMarksItRead() {
        start();
        // The inbox shows the first message of the manager's list; afterwards only m2 is still
        // unread, so opening the inbox marked the first one read.
        InappMessage first = InappMessageManager.getInstance().getAllMessages().get(0);
        menu(R.id.menu_inappMsgBtn);
        assertEquals(main.getString(R.string.menu_inappmessage_button), title(popup()));
        ShadowWebView.LoadDataWithBaseURL shown = web(popup()).getLastLoadDataWithBaseURL();
        assertEquals(first.getHtml(), shown.data);
        List<String> unread = new ArrayList<>();
        for (InappMessage m : InappMessageManager.getInstance().getNewMessages()) unread.add(m.getId());
        assertEquals(List.of("m2"), unread);
    }

    @Test
    public void aLinkOpensAWebPopupWithProgressTitleHistoryAndMail() {
        start();
        menu(R.id.menu_helloMsgBtn);
        WebView message = popup().getView().findViewById(R.id.webview_ContentWebView);
        String news = server.url() + "/pages/news";
        // A true return means the message popup handled the link itself by opening a web popup
        // rather than loading it in its own WebView.
        assertTrue(web(popup()).getWebViewClient().shouldOverrideUrlLoading(message, news));   // a link in the text
        shadowOf(Looper.getMainLooper()).idle();
        // The new web popup now owns the tag and is not a DialogMessageFragment.
        WebViewFragment page = popup();
        assertFalse(page instanceof DialogMessageFragment);
        WebView view = page.getView().findViewById(R.id.webview_ContentWebView);
        View progress = page.getView().findViewById(R.id.webview_ProgressView);
        View back = page.getView().findViewById(R.id.webview_navigationBackButton);
        assertEquals(news, web(page).getLastLoadedUrl());

        // The client's page callbacks are called by hand because the shadow WebView loads nothing;
        // progress shows on start and turns INVISIBLE on finish.
        web(page).getWebViewClient().onPageStarted(view, news, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web(page).getWebViewClient().onPageFinished(view, news);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(view.getTitle(), title(page));              // no title given: the page's own
        assertFalse(title(page).isEmpty());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Two history entries give the page a page before it, so after onPageFinished the back
        // button shows.
        web(page).pushEntryToHistory(news);
        web(page).pushEntryToHistory(server.url() + "/pages/sudoku");   // a link on the page
        web(page).getWebViewClient().onPageFinished(view, server.url() + "/pages/sudoku");
        // A mailto link is handed to an ACTION_SENDTO intent instead of being loaded.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:leserservice@oblelia.example"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:leserservice@oblelia.example", mail.getDataString());

        assertEquals(View.VISIBLE, back.getVisibility());
        tap(back);                                               // the page before
        // The back button calls WebView.goBack, which the shadow counts.
        assertEquals(1, web(page).getGoBackInvocations());
        page.getDialog().onBackPressed();                        // no page before: the popup closes
        shadowOf(Looper.getMainLooper()).idle();
        // The web popup is removed, and the message popup it came from is found under the tag
        // again.
        assertFalse(page.isAdded());
        assertTrue(popup() instanceof DialogMessageFragment);
    }

    @Test
    public void theInfoPagesOpenTheAddressesOfTheConfig() {
        start();
        // Entries and expected paths pair up by index; each page is dismissed and the looper idled
        // before the next one opens under the same tag.
        int[] entries = {R.id.menu_agbBtn, R.id.menu_impressumBtn, R.id.menu_delete_account};
        String[] pages = {"/pages/agb", "/pages/impressum", "/pages/konto-loeschen"};
        for (int i = 0; i < entries.length; i++) {
            menu(entries[i]);
            assertEquals(server.url() + pages[i], web(popup()).getLastLoadedUrl());
            popup().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void thePrivacyPageSwitchesTracking() {
        start();
        menu(R.id.menu_datenschutzBtn);
        assertTrue(popup() instanceof PrivacyFragment);
        assertEquals(server.url() + "/pages/datenschutz", web(popup()).getLastLoadedUrl());
        Switch tracking = popup().getView().findViewById(R.id.webview_PrivacySwitch);
        // The switch starts at the tracker's state, and a tap flips the tracker and stores the new
        // value under gaEnabled. getBoolean is given the old value as its default, so the check
        // fails if nothing was written.
        boolean before = BaseApp.getInstance().getAnalyticsTracker().isEnabled();
        assertEquals(before, tracking.isChecked());
        tap(tracking);
        assertEquals(!before, BaseApp.getInstance().getAnalyticsTracker().isEnabled());
        assertEquals(!before, App.getPrefs().getBoolean("gaEnabled", before));
    }

    @Test
    public void dialogsAndPopupsShowAsToldAndTheMenuStackGoesBack() {
        start();
        List<String> clicked = new ArrayList<>();
        // The builder takes plain Runnables for the buttons; only the tapped negative one runs.
        BaseApp.getInstance().getDialogFactory().newDialog("t")
                .setPositiveButton("Ja", () -> clicked.add("ja"))
                .setNegativeButton("Nein", () -> clicked.add("nein")).show(main);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("t", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Nein", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(List.of("nein"), clicked);

        View box = new View(main), bar = main.findViewById(R.id.main_topbar);
        // The popup is 100 wide, and TOP|RIGHT aligns its right edge with the bar's right edge at
        // the bar's top. With the bar at 0, 0 and, say, 540 px wide, x is 440 and y is 0.
        BaseApp.getInstance().getDialogFactory().newPopup(box, 100, 50, 0, 0).showAsDropDown(main, bar, Gravity.TOP | Gravity.RIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) box.getRootView().getLayoutParams();
        assertEquals(bar.getWidth() - 100, at.x);   // at the right end of the bar, which starts at 0, 0
        assertEquals(0, at.y);                      // over the bar, not below it

        // The region entry pushes RegionMenuFragment. One navigateBack returns to the root
        // MenuMainFragment with the drawer still open, and a second one at the root closes the
        // drawer.
        menu(R.id.menu_regionBtn);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getMenuFragment().getNavigationFragment() instanceof RegionMenuFragment);
        main.getMenuFragment().navigateBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getMenuFragment().getNavigationFragment() instanceof MenuMainFragment);
        assertSame(main.getMenuFragment().getRootFragment(), main.getMenuFragment().getNavigationFragment());
        assertTrue(main.isMenuOpen());
        main.getMenuFragment().navigateBack();
        slide(false);
    }
}
