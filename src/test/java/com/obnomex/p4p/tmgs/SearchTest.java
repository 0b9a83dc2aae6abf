/*
 * Drives the article search from the main screen against the server from StandIn.start() and
 * checks the requests it records. Each test launches the app afresh, opens the search fragment by
 * tapping, and waits until its RecyclerView shows the reply for the current phrase. Rows are date
 * separators, articles and a load-more row, found by article id and scrolled into view before use.
 * The tests cover paging, the dates, options and issues filter popups, opening hits as subscriber,
 * non-buyer or offline user, restoring an issue outside the catalog, keeping a search as a topic,
 * and bookmarks sorted by the search service.
 */
package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.BuyFragment;
import com.obnomex.epaper.HistoricalIssueFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.RZArticleActivity;
import com.obnomex.epaper.reader.RZPdfReaderActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.PublisherServer;

/**
 * The search a user opens from the main screen's "Suche" button or the menu's field,
 * against the stand-in's search service: results by day page by page, filters, opening a hit,
 * older issues restored, topics and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Shared by all tests of the class; requested() scans the requests it recorded.
     */
    private static PublisherServer server;

    private MainActivity main;
    /**
     * Set by openSearch() or by a tag lookup; the helpers below read it, so a test must open the
     * search first.
     */
    private TmgsSearchFragment search;

    @BeforeClass
    public static void server() throws IOException {
        server = StandIn.start();
    }

    @Before
    public void launch() {
        // the last filter is kept for the app's lifetime; each test is a fresh start of the app
        TmgsSearchFragment.currentFilter = null;
        main = StandIn.launch();
    }

    @After
    public void endLogins() {
        // Ends every active login so the next test starts without one.
        for (LoginResult l : LoginResult.getActiveLogins()) l.clearLogin();
        StandIn.await(() -> true);
    }

    /** Taps the top bar's search button: the search screen the app gives. */
    private void openSearch() {
        main.findViewById(R.id.mainTopBar_searchBtn).performClick();
        // The fragment is added in a later step, so the lookup waits until the tag is present.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment") != null);
        search = (TmgsSearchFragment) main.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
    }

    /** Types phrase and presses the keyboard's search key; waits for the reply. */
    private void searchFor(String phrase) {
        EditText edit = main.findViewById(R.id.tmgsSearchEdit);
        edit.setText(phrase);
        // Sends the search key action as the keyboard would; the search starts from this action,
        // not from typing.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitResults(phrase);
    }

    private void awaitResults(String phrase) {
        // Waits for a loaded reply to this phrase, not to a previous search, that the list already
        // shows.
        StandIn.await(() -> search.getSearch() != null && phrase.equals(search.getSearch().getPhrase()) && listed());
    }

    /** The list shows the reply of the screen's search. */
    private boolean listed() {
        TMGSSearch s = search.getSearch();
        // The == compares identity, so the adapter must hold the very list the results produce.
        return s.isLoaded() && s.getResults() != null && search.adapter.items == s.getResults().getDisplayItems();
    }

    private RecyclerView list() {
        return main.findViewById(R.id.tmgsRecyclerView);
    }

    private List<ResultRow> shown() {
        // Includes date separators and the load-more row, not only articles.
        return search.getSearch().getResults().getDisplayItems();
    }

    private int articles() {
        int n = 0;
        for (ResultRow i : shown()) {
            if (i.getType() == ResultRow.Type.ARTICLE) n++;
        }
        return n;
    }

    /** The row of the hit with articleId, scrolled into view. */
    private View row(String articleId) {
        int position = -1;
        for (int i = 0; i < shown().size(); i++) {
            // The loop does not stop at a match, so with repeated ids the last position is used.
            if (articleId.equals(shown().get(i).getId())) position = i;
        }
        // Passing the id as the message names the missing hit when the check fails.
        assertTrue(articleId, position >= 0);
        list().scrollToPosition(position);
        // Idling lets the RecyclerView lay out after the scroll; without a layout there is no view
        // holder at that position.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.p4p_tmgs_item_title)).getText().toString();
    }

    private static boolean requested(String prefix, String part) {
        // True if any request recorded so far starts with prefix and contains part, for example
        // "POST /search/search" with "phrase=Hochwasser".
        for (String r : server.requests()) {
            if (r.startsWith(prefix) && r.contains(part)) return true;
        }
        return false;
    }

    private Fragment popup(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aWordTypedInTheSearchListsItsArticlesByDay() {
        openSearch();
        // The search screen is itself a HistoricalIssueFragment.
        assertTrue(search instanceof HistoricalIssueFragment);
        // Before any search the info text is shown in place of results.
        assertEquals(View.VISIBLE, main.findViewById(R.id.p4p_tmgs_search_info_text).getVisibility());

        searchFor("Hochwasser");
        assertTrue(requested("POST /search/search", "phrase=Hochwasser"));
        assertEquals(View.VISIBLE, list().getVisibility());
        // three hits of three days, newest first, each under its day
        assertEquals(6, list().getAdapter().getItemCount());
        // Rows alternate separator and article: positions 0, 2 and 4 are days, and 1, 3 and 5 are
        // their hits.
        assertEquals(ResultRow.Type.DATE_SEPARATOR, shown().get(0).getType());
        assertEquals("Hochwasser auch im Norden", title(row("a2001-2")));
        assertEquals(ResultRow.Type.DATE_SEPARATOR, shown().get(2).getType());
        assertEquals("Hochwasser am Pegel Mitte", title(row("a1002-1")));

        // the first search shows how the search works, once
        assertNotNull(popup("TMGSSearchInfoDialogFragment"));
        main.findViewById(R.id.p4p_tmgs_popup_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(popup("TMGSSearchInfoDialogFragment"));
        // The stored flag keeps the info from being offered again, as the search from the menu
        // below shows.
        assertTrue(App.getPrefs().getBoolean("prefTmgsSearchInfoWasShown", false));
        // as a dialog (the tablet layout) back does not close it either
        DialogFragment info = TmgsManager.getInstance().getConfig().getFilterSource().createSearchInfoDialog();
        info.show(main.getSupportFragmentManager(), "TMGSSearchInfoDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        info.getDialog().onBackPressed();
        // Back leaves the dialog showing, so only dismiss closes it.
        assertTrue(info.getDialog().isShowing());
        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // headers only: the rows lose their text
        main.findViewById(R.id.tmgsHeadersOnlySwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is an article row, now drawn with the compact layout.
        assertEquals(R.layout.p4p_tmgs_item_compact, list().getAdapter().getItemViewType(1));

        // clear empties the field; the arrow closes the search
        main.findViewById(R.id.tmgsSearchClearEditBtn).performClick();
        // Clearing empties only the field; the search screen stays until the back arrow is tapped.
        assertEquals("", ((EditText) main.findViewById(R.id.tmgsSearchEdit)).getText().toString());
        main.findViewById(R.id.tmgsSearchBackArrowBtn).performClick();
        StandIn.await(() -> popup("TMGSSearchFragment") == null);

        // the menu's field opens the search with its word
        EditText menuField = main.findViewById(R.id.menu_searchEditText);
        menuField.setText("Radweg");
        // The menu field opens the search with its text as the phrase and runs it.
        menuField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StandIn.await(() -> popup("TMGSSearchFragment") != null);
        search = (TmgsSearchFragment) popup("TMGSSearchFragment");
        awaitResults("Radweg");
        assertEquals(1, articles());
        assertEquals("Neuer Radweg am Fluss", title(row("a1001-2")));
        // No info dialog this time, because prefTmgsSearchInfoWasShown is already set.
        assertNull(popup("TMGSSearchInfoDialogFragment"));
    }

    @Test
    public void moreThanAPageOfHitsLoadsTheRestAtTheEnd() {
        openSearch();
        // the articles of the known issues holding "die" are more than a page of 10
        searchFor("die");
        // numFound is the server's total, not what the list holds.
        int found = search.getSearch().getResults().numFound;
        // Between 11 and 20 hits means exactly two pages of ten.
        assertTrue(found > 10 && found <= 20);
        assertEquals(10, articles());
        // The last row of type SPEC_LAYOUT_LOAD_MORE stands for the page not loaded yet.
        assertEquals(ResultRow.Type.SPEC_LAYOUT_LOAD_MORE, shown().get(shown().size() - 1).getType());

        // Scrolling to the last row binds the load-more row, which asks for the next page.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        StandIn.await(() -> {
            // lets frames run, so the list lays out and binds its last row
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return articles() == found;
        });
        assertTrue(requested("POST /search/search", "pageNum=2"));
        // With all hits loaded, the load-more row is gone and the last row is an article.
        assertEquals(ResultRow.Type.ARTICLE, shown().get(shown().size() - 1).getType());
        assertNotNull(search.getSearch().getResults().getFilter());   // the merged pages keep the server's filter
    }

    @Test
    public void aReplyWithEmptyValuesIsReadWhole() throws Exception {
        // A title highlight that holds only null, and an image list whose first entry is null.
        String reply = "{\"folders\":[{\"id\":\"f1\",\"cleanPhrase\":\"hochwasser\"}],"
                + "\"highlighting\":{\"a1\":{\"title_highlight\":[null],\"image_src\":[null,\"bild.jpg\"]}}}";
        List<TMGSSearch.ResultSet> read = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // ResultSet is an inner class, so it is created on a TMGSSearch instance.
            TMGSSearch.ResultSet results = new TMGSSearch().new ResultSet();
            // read on a worker, as the app does; it must not hang
            Executors.newSingleThreadExecutor().submit(() -> {
                results.load(reply.length(), new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
                return null;
            }).get(10, TimeUnit.SECONDS);
            read.add(results);
        }
        // a topic without its phrase, compared as the manager compares the topics of each fetch
        assertEquals(read.get(0).getFolders(), read.get(1).getFolders());
        // The null entry of image_src is passed over and the next value is used.
        assertEquals("bild.jpg", read.get(0).itemsById.get("a1").getImage());
    }

    @Test
    public void aDayAndAnOptionFromTheFilterPopupsNarrowTheSearch() {
        openSearch();
        searchFor("Hochwasser");
        assertEquals(3, articles());

        main.findViewById(R.id.tmgsFilterBtnDates).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dates = search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        assertTrue(dates instanceof DatesFilterFragment);
        ViewGroup days = dates.getView().findViewById(R.id.tmgs_zeitraum_opts_container);
        // Seven date choices; child 1 is "Heute", and the test of an older issue below uses child
        // 0.
        assertEquals(7, days.getChildCount());

        // "Heute": only today's issues
        days.getChildAt(1).performClick();
        // Waits until the filter is marked changed and the new reply is listed.
        StandIn.await(() -> listed() && search.getSearch().getFilter().isChanged());
        String today = LocalDate.now().toString();
        // The trailing & ensures the value is the whole date, not the start of a longer one.
        assertTrue(requested("POST /search/search", "dateStart=" + today + "&"));
        assertEquals(1, articles());
        assertEquals("Hochwasser auch im Norden", title(row("a2001-2")));
        assertTrue(main.findViewById(R.id.tmgsFilterBtnDates).isActivated());

        // options: only issues the user may read; today's has no flood for him
        main.findViewById(R.id.tmgsFilterBtnOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        // Turns on the filter for issues the user may read; the new reply is awaited after the
        // popup is dismissed.
        options.getView().findViewById(R.id.p4p_tmgs_options_bought_issues).performClick();
        options.dismiss();
        StandIn.await(() -> listed() && search.getSearch().getFilter().isAccessibleOnly());
        assertTrue(requested("POST /search/search", "onlyBought=true&"));
        assertEquals(0, articles());
        // With no articles left, the no-results text is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.p4p_tmgs_no_results_text).getVisibility());
        // A filter in use shows its button as activated.
        assertTrue(main.findViewById(R.id.tmgsFilterBtnOptions).isActivated());
    }

    @Test
    public void theCalendarsKeepFromBeforeToAndTheIssuesPopupNarrowsToo() {
        openSearch();
        searchFor("Hochwasser");

        // "to" two days back, then "from" yesterday: the end follows the start
        main.findViewById(R.id.tmgsFilterBtnDates).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatesFilterFragment dates = (DatesFilterFragment) search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        View popup = dates.getView();
        popup.findViewById(R.id.tmgs_zeitraum_date_to_btn).performClick();
        LocalDate twoDaysAgo = LocalDate.now().minusDays(2);
        DatePicker to = (DatePicker) ((ViewGroup) popup.findViewById(R.id.tmgs_zeitraum_calendar_to_container)).getChildAt(0);
        // DatePicker counts months from 0, hence getMonthValue() - 1.
        to.updateDate(twoDaysAgo.getYear(), twoDaysAgo.getMonthValue() - 1, twoDaysAgo.getDayOfMonth());
        popup.findViewById(R.id.tmgs_zeitraum_date_from_btn).performClick();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        DatePicker from = (DatePicker) ((ViewGroup) popup.findViewById(R.id.tmgs_zeitraum_calendar_from_container)).getChildAt(0);
        from.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        // The start was set after the end, so the end moved to the start's day, from two days back
        // to yesterday.
        assertEquals(yesterday.getDayOfMonth(), to.getDayOfMonth());
        dates.dismiss();
        StandIn.await(() -> listed() && search.getSearch().getFilter().isChanged());
        assertTrue(requested("POST /search/search", "dateStart=" + yesterday + "&"));
        // Both ends of the range are yesterday, as the request shows.
        assertTrue(requested("POST /search/search", "dateEnd=" + yesterday + "&"));
        assertEquals(1, articles());

        // the issues popup: "Kreisausgabe Nord" only; yesterday's Nord issue has no flood
        main.findViewById(R.id.tmgsFilterBtnIssues).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PdfPlacesFilterFragment issues = (PdfPlacesFilterFragment) search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        ViewGroup rows = issues.getView().findViewById(R.id.p4p_tmgs_issues_container);
        // Child 0 is Stadtausgabe, id 1; turning it off leaves only id 2 selected.
        rows.getChildAt(0).performClick();   // Stadtausgabe off
        issues.dismiss();
        StandIn.await(() -> listed()
                && !search.getSearch().getFilter().getSelectedIds().contains(1));
        assertTrue(requested("POST /search/search", "pdfPlacesIds=2&"));
        assertEquals(0, articles());
    }

    @Test
    public void anEndPickedFirstPullsTheStartWithinTheRangeLimit() {
        // Set in the config's params before the search opens, so the dates popup reads the one-day
        // limit.
        App.get().getAppState().getConfig().getParams().put("GSRangeLimit", "1d");   // a range spans a day at most
        openSearch();
        searchFor("Hochwasser");
        main.findViewById(R.id.tmgsFilterBtnDates).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatesFilterFragment dates = (DatesFilterFragment) search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        dates.getView().findViewById(R.id.tmgs_zeitraum_date_to_btn).performClick();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        DatePicker to = (DatePicker) ((ViewGroup) dates.getView().findViewById(R.id.tmgs_zeitraum_calendar_to_container)).getChildAt(0);
        // Picking the end moves the start: with today as D, the end D-1 and the limit one day, the
        // start that was D-3 must now be no earlier than D-2.
        to.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        // the start, three days back after the search, is now at most a day before the end
        assertFalse(LocalDate.ofInstant(dates.filterBuilder.getFromDate().toInstant(), ZoneId.systemDefault()).isBefore(yesterday.minusDays(1)));
    }

    @Test
    public void aSubscribersHitOpensTheReaderAtItsArticle() {
        // A valid subscription login, so hits of paid issues open instead of being offered for
        // sale.
        assertEquals(LoginResult.LoginStatus.VALID,
                BaseApp.getInstance().createAboAction("anna@example.org", "geheim1").checkLogin());
        openSearch();
        searchFor("Hochwasser");

        // not on the device yet: the app offers the download
        row("a1002-1").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The alert offers the issue's download; its positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Document doc = App.get().getIssueManager().findDocument(1002);
        StandIn.await(() -> App.get().getDownload(doc).getState() == ZipDownload.DONE);

        // With the issue now on the device, the same tap opens the PDF reader at the article.
        row("a1002-1").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RZPdfReaderActivity.class.getName(), started.getComponent().getClassName());
        // The hit's article id travels in extra_pdf_article_id_tag.
        assertEquals("a1002-1", started.getStringExtra("extra_pdf_article_id_tag"));
        RZPdfReaderActivity reader = Robolectric.buildActivity(RZPdfReaderActivity.class, started).setup().get();
        // Once its document is loaded, the reader starts the article screen on its own.
        StandIn.await(() -> PdfReaderActivity.getDocument() != null && shadowOf(reader).peekNextStartedActivity() != null);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(RZArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1002, article.getIntExtra("PDF_DOCUMENT_ID", 0));
        // The article screen gets its article's data as JSON and finds it there by id.
        assertTrue(article.getStringExtra("pdfMediaJson").contains("\"id\":\"a1002-1\""));
        reader.closeReader();
    }

    @Test
    public void aHitOfAnIssueNotBoughtIsOfferedAndOfflineTheUserIsTold() {
        openSearch();
        searchFor("Hochwasser");

        // paid and not bought: the buy popup for its issue
        row("a1002-1").performClick();
        // The offer comes as a BuyFragment under the tag bigPopup, with the issue id in its
        // arguments.
        StandIn.await(() -> popup("bigPopup") != null);
        assertTrue(popup("bigPopup") instanceof BuyFragment);
        assertEquals(1002, popup("bigPopup").getArguments().getInt("issueId"));
        ((DialogFragment) popup("bigPopup")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // offline: the user is told, nothing opens
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next tap is answered by a toast only.
        shadowOf(cm).setActiveNetworkInfo(null);
        row("a2001-2").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.get().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(popup("bigPopup"));
        // getNextStartedActivity returns null because nothing was started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aHitOfAnOlderIssueRestoresItFirst() {
        openSearch();
        searchFor("Frost");
        // the issue of 20 days ago is beyond the app's catalog and the default dates
        assertEquals(0, search.getSearch().getResults().getItems().size());
        // The dates popup's child 0 reaches back far enough to list that issue.
        main.findViewById(R.id.tmgsFilterBtnDates).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dates = search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        ((ViewGroup) dates.getView().findViewById(R.id.tmgs_zeitraum_opts_container)).getChildAt(0).performClick();
        StandIn.await(() -> listed() && articles() == 1);
        // The hit is listed although its issue is not in the catalog.
        assertNull(App.get().getIssueManager().findDocument(1005));

        row("a1005-2").performClick();
        // The tap first restores the issue through GET /restore with its id, which adds it to the
        // catalog.
        StandIn.await(() -> App.get().getIssueManager().findDocument(1005) != null);
        assertTrue(requested("GET /restore", "document_ids=1005"));
        // restored, it is offered like any issue not bought
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("bigPopup") != null);
        assertEquals(1005, main.getSupportFragmentManager().findFragmentByTag("bigPopup").getArguments().getInt("issueId"));
    }

    @Test
    public void aSearchCanBeKeptAsATopicWithItsNewHits() {
        openSearch();
        searchFor("Hochwasser");

        SwitchCompat topic = main.findViewById(R.id.tmgsSetThemeSwitch);
        // Switching on keeps the current phrase as a topic through POST /search/tm/add.
        topic.performClick();
        StandIn.await(() -> TmgsManager.getInstance().findTopic("Hochwasser") != null);
        assertTrue(requested("POST /search/tm/add", "phrase=Hochwasser"));
        assertTrue(topic.isChecked());

        // a login changes what the user may read: the topics are fetched again with their new
        // hits, and today's issues hold one new Hochwasser article
        List<Object> hits = new ArrayList<>();
        EventReceiver counter = (e, d) -> hits.add(d);   // the bus holds receivers weakly
        EventBus.register("EV_NEW_TM_HITS_COUNT", counter);
        // The login's result is not read here; its effect on the topics is awaited through the
        // event.
        BaseApp.getInstance().createAboAction("anna@example.org", "geheim1").checkLogin();
        // The event data is the number of new hits, here 1.
        StandIn.await(() -> hits.contains(1));

        topic.performClick();
        StandIn.await(() -> TmgsManager.getInstance().findTopic("Hochwasser") == null);
        // Deleting goes through POST /search/tm/delete with the topic's folder id.
        assertTrue(requested("POST /search/tm/delete", "folderId="));
        // Uses counter at the end so the local stays reachable while the event is awaited.
        assertNotNull(counter);
    }

    @Test
    public void bookmarksAreSortedByTheSearchServer() {
        // Adding a bookmark makes TmgsManager fetch the sorted bookmarks from the search service.
        CloudBookmarkManager.getInstance().addArticleBookmark(1, 1003, "a1003-2");
        StandIn.await(() -> {
            TMGSSearch sorted = TmgsManager.getInstance().getBookmarksResult();
            return sorted != null && sorted.isLoaded() && sorted.getResults() != null
                    && sorted.getResults().getItems().size() == 1;
        });
        // The bookmark's article id is sent in POST /search/bookmarks.
        assertTrue(requested("POST /search/bookmarks", "a1003-2"));
        ResultRow item = TmgsManager.getInstance().getBookmarksResult().getResults().getItems().get(0);
        // A bookmarked hit has the type ARTICLE_BOOKMARK and keeps its document id.
        assertEquals(ResultRow.Type.ARTICLE_BOOKMARK, item.getType());
        assertEquals(1003, item.getArticleEntry().getDocumentId());
    }
}
