/*
 * Robolectric tests that drive the archive screen by taps against the PublisherServer, which is
 * started once for the class. They then check the list's item ids, view visibilities and the
 * server's request log. Each test starts the app afresh through openArchive, which waits first for
 * the kiosk and then for the archive. The helpers tap and then idle the main looper, and they lay
 * out lists at a fixed size so that view holders exist. After each test the archive's filters are
 * reset, so the next test sees unfiltered lists.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.FormatUtils;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The archive's sections and filters, deleting downloaded issues, restoring older ones. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Shared by all tests in the class; requests() filters its log of request lines.
     */
    private static PublisherServer server;
    /**
     * Set by each test that opens the archive; JUnit makes a new instance per test, so it stays
     * null when a test fails before that.
     */
    private MainActivity main;

    @BeforeClass
    public static void server() throws IOException {
        // Started once before any test; every app launched by the tests talks to it.
        server = StandIn.start();
    }

    @After
    public void resetFilters() {
        // initFilters(true) runs after every test that got as far as opening the archive, so that
        // an access or date filter picked there does not narrow the rows the next test asserts on.
        if (main != null) main.getArchiveFragment().initFilters(true);
    }

    /** Starts the app as a user does (onboarding done before): the splash, then the kiosk. */
    static MainActivity start() {
        MainActivity main = StandIn.launch();
        // The splash comes first; the wait ends only once the kiosk is the main content.
        StandIn.await(() -> main.getCurrentContent() instanceof KioskFragment);
        // Fails early if an overlay fragment is still shown on top of the kiosk, since the taps
        // that follow assume the kiosk is uncovered.
        assertNull(main.getOverlayFragment());
        return main;
    }

    /** Starts the app and opens the archive from the top bar. */
    static MainActivity openArchive() {
        MainActivity main = start();
        // The archive is reached the way a user reaches it, through the top bar, not by replacing
        // the fragment directly.
        tap(main.findViewById(R.id.mainTopBar_archiveBtn));
        StandIn.await(() -> main.getCurrentContent() instanceof ArchiveFragment);
        return main;
    }

    static void tap(View v) {
        // performClick returns false when the view has no click listener, so a tap on a dead view
        // fails here. Idling the looper then runs posted work such as fragment transactions before
        // the next assertion.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the ids from the adapter rather than from views, so rows outside the laid-out area
     * count too. The long item ids are the document ids, cast to int.
     */
    static List<Integer> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.archive_archiveRecyclerView);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add((int) list.getAdapter().getItemId(i));
        return ids;
    }

    static View row(MainActivity main, int documentId) {
        RecyclerView list = main.findViewById(R.id.archive_archiveRecyclerView);
        // The list gets no layout pass on its own here. Measuring and laying it out at 1080 by
        // 4000 px binds view holders for the rows that fit, so findViewHolderForItemId can find
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Throws a NullPointerException when the id is not listed or its row falls outside the
        // 4000 px laid out above.
        return list.findViewHolderForItemId(documentId).itemView;
    }

    /** The archive's open filter popup (options, dates). */
    private DialogFragment filterPopup() {
        // Both the options popup and the dates popup are looked up under this tag in the archive's
        // child fragment manager; the cast fails if something else holds it.
        return (DialogFragment) main.getArchiveFragment().getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
    }

    @Test
    public void theSectionsListTheirIssuesNewestFirstAndTheAccessFilterNarrowsThem() {
        main = openArchive();
        // All four newspaper issues, newest first, before any filter is applied.
        assertEquals(List.of(1001, 1002, 1003, 1004), rows(main));
        View empty = main.findViewById(R.id.archive_emptyLayout);
        assertEquals(View.GONE, empty.getVisibility());

        // Each filter is picked in the options popup. The popup is then dismissed and the looper
        // idled, so the list is rebuilt before it is read.
        tap(main.findViewById(R.id.tmgsFilterBtnOptions));
        tap(filterPopup().getView().findViewById(R.id.p4p_tmgs_options_bought_issues));
        filterPopup().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1003), rows(main));                 // the free one

        tap(main.findViewById(R.id.tmgsFilterBtnOptions));
        // With downloaded issues chosen, nothing is listed, since no issue has been downloaded in
        // this test, and the empty layout shows.
        tap(filterPopup().getView().findViewById(R.id.p4p_tmgs_options_downloaded_issues));
        filterPopup().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), rows(main));
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The magazine section lists both its issues, the paid 3001 included, although access
        // filters were picked while the newspaper was shown.
        tap(main.findViewById(R.id.archive_beilageButton));
        assertEquals(List.of(3001, 3002), rows(main));
        tap(main.findViewById(R.id.archive_supplementsButton));
        assertEquals(List.of(4001), rows(main));
        // No article is bookmarked yet, so the archive list is hidden and the bookmarks' own empty
        // view is shown instead.
        tap(main.findViewById(R.id.archive_merkzettelButton));
        assertEquals(View.GONE, main.findViewById(R.id.archive_archiveRecyclerView).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookmarks_emptyView).getVisibility());

        tap(main.findViewById(R.id.archive_beilageButton));
        tap(row(main, 3001));                                    // a paid issue: the buy popup
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bigPopup") instanceof BuyFragment);
    }

    @Test
    public void downloadedIssuesAreSelectedAndDeletedAfterConfirming() {
        main = openArchive();
        tap(row(main, 1003));                                    // free: its download starts
        Document issue = App.get().getIssueManager().findDocument(1003);
        ZipDownload free = App.get().getDownload(issue);
        // The download finishes off the tap, so the test waits for the DONE state before reading
        // the row.
        StandIn.await(() -> free.getState() == ZipDownload.DONE);
        TextView size = row(main, 1003).findViewById(R.id.issue_downloadedSizeTextView);   // bound while loading
        assertEquals(View.VISIBLE, size.getVisibility());
        // The text is the issue's total size, formatted by FormatUtils and put into the string
        // resource, so it matches whatever unit formatFileSize picks.
        assertEquals(main.getString(R.string.issue_downloaded_size_format, FormatUtils.formatFileSize(issue.getTotalSize())),
                size.getText().toString());

        tap(main.findViewById(R.id.archive_editButton));
        // In edit mode only stored issues get a visible checkbox; 1001 was never downloaded, so
        // its checkbox is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(main, 1003).findViewById(R.id.issue_deleteCheckbox).getVisibility());
        assertEquals(View.INVISIBLE, row(main, 1001).findViewById(R.id.issue_deleteCheckbox).getVisibility());
        tap(row(main, 1001));                                    // not stored: no selection, no popup
        tap(row(main, 1003));
        // The activated state marks the row as selected for deletion.
        assertTrue(row(main, 1003).findViewById(R.id.issue_deleteCheckbox).isActivated());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("bigPopup"));

        tap(main.findViewById(R.id.archive_editDoneButton));
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.archive_edit_question),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Confirming starts the deletion. The wait holds until the download is back to NONE and
        // its target directory no longer exists, because both change after the tap returns.
        tap(((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE));
        StandIn.await(() -> free.getState() == ZipDownload.NONE && !free.getTargetDir().exists());
        // Confirming also ends edit mode, so the edit button shows again and the done button
        // hides.
        assertEquals(View.VISIBLE, main.findViewById(R.id.archive_editButton).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.archive_editDoneButton).getVisibility());
    }

    /** Opens the dates popup and picks one of its preset ranges. */
    private void pickDates(String label) {
        // Options are matched by their label text, so the caller must build the label from the
        // same string resource and argument that the popup uses; an unmatched label fails the
        // test.
        tap(main.findViewById(R.id.tmgsFilterBtnDates));
        ViewGroup options = filterPopup().getView().findViewById(R.id.tmgs_zeitraum_opts_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (((TextView) options.getChildAt(i)).getText().toString().equals(label)) {
                tap(options.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void olderIssuesAreRestoredWhenTheDatesStartBeforeTheOldestListed() {
        main = openArchive();
        View loading = main.findViewById(R.id.archive_filter_loading);
        // Restore requests made so far are counted, so that only the request this pick triggers is
        // inspected below.
        int restores = requests("GET /restore").size();
        pickDates(main.getString(R.string.p4p_tmgs_date_opt_xweeks, 2));   // nothing older within two weeks
        // The loading view turns INVISIBLE, not GONE, once the restore has answered; both
        // conditions must hold before the list is read.
        StandIn.await(() -> requests("GET /restore").size() > restores && loading.getVisibility() == View.INVISIBLE);
        String restore = requests("GET /restore").get(restores);
        // The request line is passed as the failure message, so a missing parameter shows the
        // whole request.
        assertTrue(restore, restore.contains("pdf_place_id=1") && restore.contains("getAll=1") && restore.contains("date_start="));
        // The restore returned nothing older, so the list is unchanged.
        assertEquals(List.of(1001, 1002, 1003, 1004), rows(main));

        pickDates(main.getString(R.string.p4p_tmgs_date_opt_xweeks, 4));
        // Four weeks reaches far enough back for the restore to return 1005, which is appended
        // last as the oldest issue.
        StandIn.await(() -> rows(main).contains(1005));
        assertEquals(List.of(1001, 1002, 1003, 1004, 1005), rows(main));
        // The loading view is hidden again once the restored issue is listed.
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void theSupplementDatesRunFromTheOldestToTheNewestIssue() {
        main = openArchive();
        tap(main.findViewById(R.id.archive_beilageButton));
        // Narrowing the magazines to one week and then choosing all must bring both of them back,
        // so the all range spans the section's own oldest to newest issue.
        pickDates(main.getString(R.string.p4p_tmgs_date_opt_1week));
        pickDates(main.getString(R.string.p4p_tmgs_date_opt_all));
        assertEquals(List.of(3001, 3002), rows(main));
    }

    @Test
    public void editingDeletesNothingUnlessConfirmed() {
        main = openArchive();
        tap(row(main, 1003));
        ZipDownload free = App.get().getDownload(App.get().getIssueManager().findDocument(1003));
        StandIn.await(() -> free.getState() == ZipDownload.DONE);
        View edit = main.findViewById(R.id.archive_editButton);
        // The latest dialog before editing is kept, so that a new dialog opening can be detected
        // by identity.
        Dialog before = ShadowDialog.getLatestDialog();

        tap(edit);
        tap(main.findViewById(R.id.archive_editDoneButton));    // nothing selected: no question
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, edit.getVisibility());

        tap(edit);
        tap(row(main, 1003));
        tap(main.findViewById(R.id.archive_editDoneButton));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the question keeps the download and ends edit mode.
        tap(question.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(View.VISIBLE, edit.getVisibility());

        tap(edit);
        // Select all marks every stored issue, here the downloaded 1003.
        tap(main.findViewById(R.id.archive_editSelectAllButton));
        assertTrue(row(main, 1003).findViewById(R.id.issue_deleteCheckbox).isActivated());
        tap(main.findViewById(R.id.archive_editCancelButton));
        // Cancelling hides the checkboxes again without asking anything.
        assertEquals(View.INVISIBLE, row(main, 1003).findViewById(R.id.issue_deleteCheckbox).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper is idled, the download is still DONE, so neither the declined question
        // nor the cancel deleted it.
        assertEquals(ZipDownload.DONE, free.getState());
    }

    /** The titles of the Merkzettel's rows, top to bottom, as far as its list is laid out. */
    static List<TextView> bookmarks(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.bookmarks_recyclerView);
        // The same fixed-size layout as in row(), so that the bookmark rows exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.p4p_tmgs_item_title);
            // Children that have no title view are skipped rather than failing the lookup.
            if (title != null) titles.add(title);
        }
        return titles;
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views) texts.add(v.getText().toString());
        return texts;
    }

    @Test
    public void theMerkzettelShowsTheSearchServersOrderPageByPageWithinTheDates() throws IOException {
        // The server's config is changed to two items per page, so three bookmarks span two pages
        // of search results. The finally block puts the file back for the other tests.
        File config = new File(StandIn.data(), "config.json");
        String before = Files.readString(config.toPath());
        // replace needs this exact text; if the config spells it differently nothing changes, and
        // the test runs with ten per page.
        Files.writeString(config.toPath(), before.replace("\"GSItemsPerPage\": \"10\"", "\"GSItemsPerPage\": \"2\""));
        try {
            main = openArchive();
            // bookmarked in an order unlike their issues' days
            CloudBookmarkManager.getInstance().addArticleBookmark(1, 1003, "a1003-2");
            CloudBookmarkManager.getInstance().addArticleBookmark(1, 1001, "a1001-1");
            CloudBookmarkManager.getInstance().addArticleBookmark(1, 1002, "a1002-1");
            tap(main.findViewById(R.id.archive_merkzettelButton));
            // The expected titles in the search server's order, not in the order they were
            // bookmarked above.
            List<String> all = List.of("Rathaus wird saniert", "Hochwasser am Pegel Mitte", "Hochwasser geht zurück");
            StandIn.await(() -> texts(bookmarks(main)).equals(all));   // the second page as the list reaches its end
            assertEquals(View.GONE, main.findViewById(R.id.bookmarks_emptyView).getVisibility());

            pickDates(main.getString(R.string.p4p_tmgs_date_opt_yesterday));
            // With yesterday as the range, only the first two titles remain.
            StandIn.await(() -> texts(bookmarks(main)).equals(all.subList(0, 2)));

        } finally {
            // Runs even when an assertion fails, so later tests read the original config.
            Files.writeString(config.toPath(), before);
        }
    }

    private static List<String> requests(String prefix) {
        List<String> out = new ArrayList<>();
        // Keeps each logged request whose line starts with the prefix, such as "GET /restore".
        for (String r : server.requests()) if (r.startsWith(prefix)) out.add(r);
        return out;
    }
}
