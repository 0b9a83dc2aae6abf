package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.cloud.CloudBookmarkManager;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import standin.PublisherServer;

/** J32, J33, J36, J37: the full-text search screen against the stand-in search server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static PublisherServer server;

    private P4PActivity activity;
    private TmgsSearchFragment search;

    @BeforeClass
    public static void server() throws IOException {
        server = StandIn.start();
    }

    @Before
    public void open() {
        StandIn.awaitInit();
        TmgsManager.init(new TmgsArticleFilter() {
        });
        // the last filter outlives the screen; each test starts from the default one
        TmgsSearchFragment.currentFilter = null;
        activity = Robolectric.buildActivity(P4PActivity.class).setup().get();
        TmgsProvider provider = TmgsManager.getInstance().getConfig();
        search = provider.findSearchFragment(activity);
        provider.showSearchFragment(search, activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.tmgsRecyclerView);
    }

    private void searchFor(String phrase) {
        EditText edit = activity.findViewById(R.id.tmgsSearchEdit);
        edit.setText(phrase);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private List<ResultItem2> shown() {
        return search.queryResult.getResults().getDisplayItems();
    }

    private static int count(List<ResultItem2> items, ResultItem2.Type type) {
        int n = 0;
        for (ResultItem2 i : items) {
            if (i.getType() == type) n++;
        }
        return n;
    }

    private static boolean requested(String prefix, String part) {
        for (String r : server.requests()) {
            if (r.startsWith(prefix) && r.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void aSearchListsItsHitsByDayAndLoadsMoreAtTheEnd() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.p4p_tmgs_search_info_text).getVisibility());
        searchFor("Hochwasser");
        StandIn.await(() -> list().getAdapter().getItemCount() > 0);

        // three hits on three days, each under its day's header, the title marked
        List<ResultItem2> items = shown();
        assertEquals(3, count(items, ResultItem2.Type.ARTICLE));
        assertEquals(3, count(items, ResultItem2.Type.DATE_SEPARATOR));
        assertEquals(ResultItem2.Type.DATE_SEPARATOR, items.get(0).getType());
        assertEquals("a2001-2", items.get(1).getId());
        assertTrue(items.get(1).getTitle().contains("<b>Hochwasser</b>"));
        assertTrue(requested("POST /search/search", "phrase=Hochwasser"));
        assertEquals(View.VISIBLE, list().getVisibility());

        // the first search shows the info once; its close button takes it away
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchInfoDialogFragment") != null);
        assertTrue(App.getPrefs().getBoolean("prefTmgsSearchInfoWasShown", false));
        activity.findViewById(R.id.p4p_tmgs_popup_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchInfoDialogFragment"));
        assertFalse(TmgsManager.getInstance().shouldShowSearchInfo());

        // headers only: the rows lose their text
        SwitchCompat headersOnly = activity.findViewById(R.id.tmgsHeadersOnlySwitch);
        headersOnly.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.layout.p4p_tmgs_item_compact, list().getAdapter().getItemViewType(1));

        // more than a page of articles of the known issues hold "die": 10 come first with a
        // load-more row, showing it loads the rest
        searchFor("die");
        StandIn.await(() -> search.queryResult.getPhrase().equals("die") && search.queryResult.isLoaded());
        int found = search.queryResult.getResults().numFound;
        assertTrue(found > 10 && found <= 20);
        assertEquals(10, count(shown(), ResultItem2.Type.ARTICLE));
        assertEquals(ResultItem2.Type.SPEC_LAYOUT_LOAD_MORE, shown().get(shown().size() - 1).getType());
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        StandIn.await(() -> {
            // lets frames run, so the list lays out and binds its last row
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return count(shown(), ResultItem2.Type.ARTICLE) == found;
        });
        assertTrue(requested("POST /search/search", "pageNum=2"));
        assertEquals(ResultItem2.Type.ARTICLE, shown().get(shown().size() - 1).getType());
    }

    @Test
    public void aRangeFromTheDatesPopupNarrowsTheSearch() {
        searchFor("Hochwasser");
        StandIn.await(() -> search.queryResult != null && search.queryResult.isLoaded());
        assertEquals(3, count(shown(), ResultItem2.Type.ARTICLE));

        activity.findViewById(R.id.tmgsFilterBtnDates).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment popup = search.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        assertTrue(popup instanceof DatesFilterFragment);
        ViewGroup options = popup.getView().findViewById(R.id.tmgs_zeitraum_opts_container);
        assertEquals(7, options.getChildCount());

        // "Heute": only today's issues
        options.getChildAt(1).performClick();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        StandIn.await(() -> search.queryResult.isLoaded() && search.queryResult.getFilter().isChanged());
        assertTrue(requested("POST /search/search", "dateStart=" + today));
        assertEquals(1, count(shown(), ResultItem2.Type.ARTICLE));
        assertTrue(activity.findViewById(R.id.tmgsFilterBtnDates).isActivated());
    }

    @Test
    public void aSearchCanBeKeptAsATopicWithItsNewHits() {
        searchFor("Hochwasser");
        StandIn.await(() -> search.queryResult != null && search.queryResult.isLoaded());
        AtomicReference<Object> hits = new AtomicReference<>();
        EventBus.register("EV_NEW_TM_HITS_COUNT", (e, d) -> {
            hits.set(d);
            return true;
        });

        SwitchCompat topic = activity.findViewById(R.id.tmgsSetThemeSwitch);
        topic.setChecked(true);
        StandIn.await(() -> TmgsManager.getInstance().findTopic("Hochwasser") != null);
        assertTrue(requested("POST /search/tm/add", "phrase=Hochwasser"));
        assertTrue(topic.isChecked());

        // today's issues hold one new Hochwasser article
        TmgsManager.getInstance().fetchNewHitsCount();
        StandIn.await(() -> Integer.valueOf(1).equals(hits.get()));

        topic.setChecked(false);
        StandIn.await(() -> TmgsManager.getInstance().findTopic("Hochwasser") == null);
        assertTrue(requested("POST /search/tm/delete", "folderId="));
    }

    @Test
    public void bookmarksAreSortedByTheSearchServer() {
        CloudBookmarkManager.getInstance().addArticleBookmark(1, 1003, "a1003-2");
        StandIn.await(() -> {
            TMGSSearch sorted = TmgsManager.getInstance().getBookmarksResult();
            return sorted != null && sorted.isLoaded() && sorted.getResults() != null
                    && sorted.getResults().getItems().size() == 1;
        });
        assertTrue(requested("POST /search/bookmarks", "a1003-2"));
        ResultItem2 item = TmgsManager.getInstance().getBookmarksResult().getResults().getItems().get(0);
        assertEquals(ResultItem2.Type.ARTICLE_BOOKMARK, item.getType());
        assertNotNull(item.getArticleEntry());
        assertEquals(1003, item.getArticleEntry().getDocumentId());
    }
}
