/*
 * Drives the archive screen of MainActivity under Robolectric and checks what a tap on an issue
 * row does. A free issue downloads and then opens in the reader, while a paid one shows the buy
 * popup. A bookmark of a missing issue loads it through that popup, a running download shows and
 * cancels on its tile, and a newer edition asks before loading. Each test opens the archive
 * through the ArchiveTest helpers and keeps the activity in main, which the @After hook uses to
 * reset the archive filters. The buy popup and the terms page are both found under the fragment
 * tag "bigPopup".
 */
package com.obnomex.epaper;

import static com.obnomex.epaper.ArchiveTest.bookmarks;
import static com.obnomex.epaper.ArchiveTest.openArchive;
import static com.obnomex.epaper.ArchiveTest.row;
import static com.obnomex.epaper.ArchiveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.menu.LoginFragment;
import com.obnomex.epaper.reader.RZPdfReaderActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import lib.billing.store.AccountManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.PublisherServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Opening an issue (access, download, reader), bookmarks of missing issues, the tile, the buy popup. */
@RunWith(RobolectricTestRunner.class)
public class OpenIssueTest {

    /**
     * Started once for the whole class; tests use it to hold and release downloads and to build
     * the page URLs they expect.
     */
    private static PublisherServer server;
    /**
     * Set by each test so resetFilters can reach the archive fragment; it stays null when a test
     * fails before opening the archive.
     */
    private MainActivity main;

    @BeforeClass
    public static void server() throws IOException {
        server = StandIn.start();
    }

    /**
     * Runs after every test, failed ones too, and calls initFilters(true) on the archive fragment
     * so filter state set by one test does not carry into the next; it is skipped when no activity
     * was opened.
     */
    @After
    public void resetFilters() {
        if (main != null) main.getArchiveFragment().initFilters(true);
    }

    /**
     * Looks the issue up through the issue manager on every call, so a test sees the current
     * Document, as after App.reload() in the updated-edition test.
     */
    private static Document doc(int id) {
        return App.get().getIssueManager().findDocument(id);
    }

    /**
     * The cast fails if a web popup sits under the "bigPopup" tag; null means no popup is shown.
     */
    private BuyFragment popup() {
        return (BuyFragment) main.getSupportFragmentManager().findFragmentByTag("bigPopup");
    }

    @Test
    public void aFreeIssueIsDownloadedAndThenOpensInTheReader() {
        main = openArchive();
        // Row 1003 is a free issue and shows no buy label, while row 1001 is paid and shows one.
        assertEquals(View.GONE, row(main, 1003).findViewById(R.id.issue_buyLabel).getVisibility());
        assertEquals(View.VISIBLE, row(main, 1001).findViewById(R.id.issue_buyLabel).getVisibility());
        // The first tap on an issue that is not stored only starts its download; no activity is
        // started until the download is done.
        tap(row(main, 1003));
        ZipDownload download = App.get().getDownload(doc(1003));
        StandIn.await(() -> download.getState() == ZipDownload.DONE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(new File(download.getTargetDir(), "index.json").isFile());
        // The stored issue holds one page_*.pdf file per page, next to index.json.
        assertEquals(doc(1003).getPageCount(), download.listFiles("page_", ".pdf").length);
        assertEquals(View.VISIBLE, row(main, 1003).findViewById(R.id.issue_downloadedSizeTextView).getVisibility());

        // Now that the issue is stored, a second tap starts the reader with the issue id, its
        // directory, its cover URL and an info line of title and date formatted dd.MM.yyyy in the
        // German locale.
        tap(row(main, 1003));
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(RZPdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra(PdfReaderBaseActivity.EXTRA_DOCUMENT_ID, -1));
        assertEquals(download.getTargetDir().getAbsolutePath(), reader.getStringExtra(PdfReaderBaseActivity.EXTRA_PATH));
        assertEquals(doc(1003).getCoverUrl(false), reader.getStringExtra("PDF_COVER_URL"));
        assertEquals("Stadtausgabe vom " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(doc(1003).getDate()),
                reader.getStringExtra("ISSUE_INFO"));
        assertFalse(reader.getBooleanExtra("PDF_IS_BEILAGE", true));

        tap(row(main, 1001));                                    // paid: the buy popup, no download
        assertEquals(1001, popup().getArguments().getInt("issueId"));
        assertEquals(ZipDownload.NONE, App.get().getDownload(doc(1001)).getState());
    }

    @Test
    public void aBookmarkOfAMissingIssueAsksThenLoadsItWithProgressAndReads() {
        main = openArchive();
        CloudBookmarkManager.getInstance().addArticleBookmark(1, 1003, "a1003-2");
        tap(main.findViewById(R.id.archive_merkzettelButton));
        StandIn.await(() -> bookmarks(main).size() == 1);
        RecyclerView list = main.findViewById(R.id.bookmarks_recyclerView);
        tap(list.findContainingItemView(bookmarks(main).get(0)));

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.favDocumentMissingDialogMsg), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // holdDownloads keeps transfers from finishing until release runs, so the popup's
        // in-progress state can be seen; the finally block releases them even when an assertion
        // fails.
        Runnable release = server.holdDownloads();
        View progress, read;
        try {
            tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
            // Confirming the question opens the buy popup in dialogMode 1, which shows the
            // downloading button and hides the read button while the transfer is held.
            assertEquals(1, popup().getArguments().getInt("dialogMode"));
            progress = popup().getView().findViewById(R.id.buy_downloadingButton);
            read = popup().getView().findViewById(R.id.buy_readButton);
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(View.GONE, read.getVisibility());
        } finally {
            release.run();
        }
        // After release the download finishes and the popup swaps its progress button for the read
        // button.
        StandIn.await(() -> read.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, progress.getVisibility());

        tap(read);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(RZPdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra(PdfReaderBaseActivity.EXTRA_DOCUMENT_ID, -1));

        // The popup is closed first; the issue is stored now, so tapping the bookmark again skips
        // the question and starts the reader at the bookmarked article.
        popup().dismiss();
        tap(list.findContainingItemView(bookmarks(main).get(0)));   // now stored: straight to its article
        reader = shadowOf(main).getNextStartedActivity();
        assertEquals("a1003-2", reader.getStringExtra("extra_pdf_article_id_tag"));
    }

    @Test
    public void theTileShowsTheRunningDownloadAndCancelsIt() {
        main = openArchive();
        // Downloads are held from the start so the tile stays queued long enough to be seen and
        // cancelled.
        Runnable release = server.holdDownloads();
        ZipDownload download = App.get().getDownload(doc(1003));
        try {
            tap(row(main, 1003));
            View progress = row(main, 1003).findViewById(R.id.issue_downloadView);
            StandIn.await(() -> progress.getVisibility() == View.VISIBLE);
            assertEquals(ZipDownload.QUEUED, download.getState());

            // The tile's cancel button sets the state back to NONE at once and makes the progress
            // view INVISIBLE, so it keeps its place in the row.
            tap(row(main, 1003).findViewById(R.id.issue_downloadCancelButton));
            assertEquals(ZipDownload.NONE, download.getState());
            assertEquals(View.INVISIBLE, progress.getVisibility());
        } finally {
            release.run();
        }
        StandIn.await(() -> download.getTask(false) == null);   // the stopped transfer has ended
        // When the stopped transfer ends after release, the state stays NONE and the tile's
        // progress does not come back.
        assertEquals(ZipDownload.NONE, download.getState());
        assertEquals(View.INVISIBLE, row(main, 1003).findViewById(R.id.issue_downloadView).getVisibility());
    }

    @Test
    public void theBuyPopupSellsAtStorePricesAndClosesOnceBought() {
        main = openArchive();
        tap(row(main, 1001));
        Button single = popup().getView().findViewById(R.id.buy_singleIssueButton);
        Button abo30 = popup().getView().findViewById(R.id.buy_abo30Button);
        StandIn.await(() -> single.isEnabled());
        // The button texts put the store price into the string resources' placeholder, e.g. 1,99 €
        // for the single issue and 24,99 € for the 30-day offer.
        assertEquals(main.getString(R.string.buy_single_issue_button, "1,99 €"), single.getText().toString());
        assertEquals(main.getString(R.string.buy_abo30_button, "24,99 €"), abo30.getText().toString());

        tap(single);                                             // the store answers: not paid
        // The button is enabled again once the attempt ends; the popup stays open and access is
        // still denied.
        StandIn.await(() -> single.isEnabled());
        assertTrue(popup() != null && popup().isAdded());
        assertFalse(App.get().getAccessManager().hasAccess(doc(1001)));

        // Marks the single-issue product as bought so that the next purchase attempt succeeds.
        AccountManager.getInstance().markBought("de.oblelia.epaper.single");
        tap(single);
        // A successful purchase closes the popup and grants access to 1001 only, not 1002, and the
        // row loses its buy label.
        StandIn.await(() -> popup() == null);
        assertTrue(App.get().getAccessManager().hasAccess(doc(1001)));
        assertFalse(App.get().getAccessManager().hasAccess(doc(1002)));
        assertEquals(View.GONE, row(main, 1001).findViewById(R.id.issue_buyLabel).getVisibility());

        tap(row(main, 1002));
        // The terms button replaces the buy popup under the same tag with a WebViewFragment for
        // /pages/agb on the server.
        tap(popup().getView().findViewById(R.id.buy_agbButton));
        WebViewFragment terms = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("bigPopup");
        assertEquals(server.url() + "/pages/agb", terms.getArguments().getString("extraUrl"));
    }

    @Test
    public void anUpdatedEditionAsksToLoadTheNewOneOrToOpenTheStoredOne() throws IOException {
        main = openArchive();
        tap(row(main, 1003));
        ZipDownload download = App.get().getDownload(doc(1003));
        StandIn.await(() -> download.getState() == ZipDownload.DONE);
        // Raises issue 1003 from version 1 to 2 in the server's profiles.json by exact text
        // replacement, which changes nothing unless the entry has exactly this spacing; the
        // finally block restores the file for the other tests.
        File profiles = new File(StandIn.data(), "profiles.json");
        String original = new String(Files.readAllBytes(profiles.toPath()), StandardCharsets.UTF_8);
        try {
            Files.write(profiles.toPath(), original.replace("\"id\": 1003, \"daysAgo\": 2, \"title\": \"Stadtausgabe\", \"free\": true, \"version\": 1",
                    "\"id\": 1003, \"daysAgo\": 2, \"title\": \"Stadtausgabe\", \"free\": true, \"version\": 2").getBytes(StandardCharsets.UTF_8));
            App.get().reload();
            StandIn.await(() -> doc(1003).getVersion() == 2);
        } finally {
            Files.write(profiles.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        // The row is checked only after switching to the kiosk and back to the archive.
        tap(main.findViewById(R.id.mainTopBar_kioskBtn));
        tap(main.findViewById(R.id.mainTopBar_archiveBtn));
        assertEquals(View.VISIBLE, row(main, 1003).findViewById(R.id.issue_updatedEdition).getVisibility());

        tap(row(main, 1003));
        // A tap on a stored issue that has a newer edition shows a PopupWindow; its open button
        // closes it and opens the stored copy, which is still version 1.
        PopupWindow question = shadowOf(App.get()).getLatestPopupWindow();
        assertTrue(question.isShowing());
        tap(question.getContentView().findViewById(R.id.updatedDoc_openButton));
        assertFalse(question.isShowing());
        assertEquals(1003, shadowOf(main).getNextStartedActivity().getIntExtra(PdfReaderBaseActivity.EXTRA_DOCUMENT_ID, -1));
        assertEquals(1, download.getVersion());

        tap(row(main, 1003));
        question = shadowOf(App.get()).getLatestPopupWindow();
        // This time the download button loads version 2. The next tap then goes straight to the
        // reader, and assertSame shows that no new popup window appeared.
        tap(question.getContentView().findViewById(R.id.updatedDoc_downloadButton));
        StandIn.await(() -> download.getState() == ZipDownload.DONE && download.getVersion() == 2);
        tap(row(main, 1003));
        assertSame(question, shadowOf(App.get()).getLatestPopupWindow());
        assertEquals(1003, shadowOf(main).getNextStartedActivity().getIntExtra(PdfReaderBaseActivity.EXTRA_DOCUMENT_ID, -1));
    }

    @Test
    public void anOlderIssueIsSoldSingleOnlyAndTheLoginLinkLeadsToTheMenusLogin() {
        main = openArchive();
        tap(row(main, 1002));
        // Issue 1002 is older. Even after the store declines, its popup offers only the single
        // issue, and every subscription button is gone and disabled.
        View view = popup().getView();
        View single = view.findViewById(R.id.buy_singleIssueButton);
        StandIn.await(() -> single.isEnabled());
        tap(single);                                             // declined by the store
        StandIn.await(() -> single.isEnabled());
        for (int abo : new int[] {R.id.buy_abo30Button, R.id.buy_abo90Button, R.id.buy_abo180Button, R.id.buy_abo365Button}) {
            assertEquals(View.GONE, view.findViewById(abo).getVisibility());
            assertFalse(view.findViewById(abo).isEnabled());
        }
        // The login link closes the buy popup and puts LoginFragment on the menu's navigation.
        tap(view.findViewById(R.id.buy_loginButton));
        assertNull(popup());
        assertTrue(main.getMenuFragment().getNavigationFragment() instanceof LoginFragment);
    }
}
