/*
 * Drives the PDF reader and article screen end to end under Robolectric, starting each test from a
 * MainActivity whose free issue has already been downloaded. Each test reopens that issue from the
 * kiosk, takes the started reader activity from the shadow's queue with next() and reader(), and
 * acts on it through view clicks, synthetic touches and frames() passes that let animations
 * finish. The reader and article activities keep state in statics, so @After clears logins, closes
 * the open document and resets the static fields by reflection before the next test. Helpers such
 * as cutOut, sharedPictures, touch and pageView turn gestures and share intents into checks on
 * sizes, URIs and pages.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.reader.RZArticleActivity;
import com.obnomex.epaper.reader.RZPdfReaderActivity;
import com.obnomex.epaper.reader.SpeechDialogFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.LoginResult;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.ExternalAboManager;
import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's PDF reader and article screen on an issue of the stand-in server, opened as
 * the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PdfReaderTest {

    /**
     * Set fresh by launchAndDownload for every test; the kiosk activity that the tests open issues
     * and articles from.
     */
    private MainActivity main;
    /**
     * The free issue of the first profile, complete on the device once setup ends.
     */
    private Document free;

    @BeforeClass
    public static void server() throws IOException {
        // StandIn.start runs once for the whole class, before any launch.
        StandIn.start();
    }

    @Before
    public void launchAndDownload() {
        main = StandIn.launch();
        // The loop does not break, so when several documents of the first profile are free, the
        // last one in the list is kept.
        for (Document d : App.get().getIssueManager().getProfiles().get(0).getDocuments()) {
            if (d.isFree()) free = d;
        }
        // The download is fetched before openIssue so the wait below can poll its state until it
        // reaches DONE.
        ZipDownload zip = App.get().getDownload(free);
        assertTrue(main.openIssue(free, -1, null));   // not on the device yet: loads it
        StandIn.await(() -> zip.getState() == ZipDownload.DONE);
    }

    /** The reader runs in a process of its own (":pdfreader"), whose statics end with it. */
    @After
    public void endReaderProcess() throws ReflectiveOperationException {
        // Logins from city() would otherwise carry into the next test's checks.
        for (LoginResult login : LoginResult.getActiveLogins()) login.clearLogin();
        // Closing the static document makes the next reader() wait for a newly opened one, because
        // reader() polls PdfReaderActivity.getDocument().
        if (PdfReaderActivity.getInstance() != null) PdfReaderActivity.getInstance().closeDocument();
        set(RZPdfReaderActivity.class, "pendingArticleTag", null);
        set(RZArticleActivity.class, "ttsController", null);
        set(FileProvider.class, "sCache", new HashMap<>());   // the shared folders of this test's app
    }

    private static void set(Class<?> type, String staticField, Object value) throws ReflectiveOperationException {
        // getDeclaredField also reaches private fields, and setAccessible lifts the access check.
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        // A null target is accepted because the field is static.
        field.set(null, value);
    }

    /** The activity that from started next, built from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the activity started after the one taken before it.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, so its views exist when
        // it is returned.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The reader that main started, once its pages are there. */
    private RZPdfReaderActivity reader() {
        RZPdfReaderActivity reader = next(main, RZPdfReaderActivity.class);
        // The wait needs both a static document and its first page, so a test can read pages and
        // the pager at once.
        StandIn.await(() -> PdfReaderActivity.getDocument() != null && reader.getPageAt(0) != null);
        return reader;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // The frames after a click let the overlay, drawer or popup that the click starts finish
        // its animation.
        frames(a);
    }

    /** A second of frames drawn on the screen: what animates comes to its end. */
    private static Bitmap frames(Activity a) {
        View screen = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, and a decor view not yet laid out
        // measures 0, hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        // 60 steps of 17 ms advance the main looper's clock by 1020 ms, drawing the screen after
        // each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            screen.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    private static ViewPager pager(Activity a) {
        // The same pager id serves every reader test and holds one item per page or spread.
        return a.findViewById(R.id.pdfViewPager);
    }

    @Test
    public void anIssueOpensFromTheKioskAndItsPagesTurn() throws IOException {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        // The free issue has two pages, so the pager holds two items, starting at index 0.
        assertEquals(2, pager(reader).getAdapter().getCount());
        assertEquals(0, pager(reader).getCurrentItem());
        pager(reader).setCurrentItem(1, false);
        // idle() runs the callbacks that the page change posted before the page numbers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Pager index 1 shows page 2: getPageNumbers gives 1-based numbers of the pages shown.
        assertEquals(2, reader.getPageNumbers()[0]);
        File screens = new File("target/screens");
        // The picture of the reader is written to target/screens/reader.png, created if missing,
        // for viewing after the run.
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, "reader.png"))) {
            frames(reader).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aMissingPageIsLoadedPageByPageUnderTheProgressBar() {
        File dir = App.get().getDownload(free).getTargetDir();
        // The delete must succeed, which proves that page 2 was part of the download before the
        // reader opens.
        assertTrue(new File(dir, "page_2.pdf").delete());
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        View bar = reader.findViewById(R.id.pdfReaderInclPPDBar);
        TextView text = bar.findViewById(R.id.ppdProgressTextView);
        // The wait ends only when the file is back and the bar has gone, so the count read next is
        // the final one.
        StandIn.await(() -> new File(dir, "page_2.pdf").isFile() && bar.getVisibility() == View.GONE);
        // 2 / 2 reads as page 2 of the issue's 2 pages, the last one loaded.
        assertEquals("2 / 2", text.getText().toString());
        assertNotNull(reader.getCurrentDocument().getPage(1));
    }

    @Test
    public void theThumbnailStripJumpsToAPage() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        tap(reader, R.id.pdf_thumbsButton);
        assertTrue(reader.isOverlayShown());
        RecyclerView thumbs = reader.findViewById(R.id.pdf_thumbsRecyclerView);
        // Two children stand for the two pages of the free issue, once the strip has bound its
        // items.
        StandIn.await(() -> thumbs.getChildCount() == 2);
        View second = thumbs.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Seite 2", ((TextView) second.findViewById(R.id.pdfOThumbPageNoTextView)).getText().toString());
        // The click goes to the page image inside the item, not to the item view.
        second.findViewById(R.id.pdfOThumbSinglePageImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager(reader).getCurrentItem());
        assertFalse(reader.isOverlayShown());   // a phone closes the strip
    }

    @Test
    public void theIndexDrawerListsTheSectionsAndJumpsToOne() {
        // Page 2 as a number becomes pager index 1, as the next assertion checks.
        main.openIssuePage(free, 2, false);
        RZPdfReaderActivity reader = reader();
        assertEquals(1, pager(reader).getCurrentItem());
        tap(reader, R.id.pdf_menuButton);
        DrawerLayout drawer = reader.findViewById(R.id.pdfDrawerLayout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        RecyclerView index = reader.findViewById(R.id.pdfIndex_recyclerView);
        // The index lists two entries, the cover and the section named in the comment.
        StandIn.await(() -> index.getChildCount() == 2);   // cover, "Lokales"
        TextView section = index.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pdfIndexRessort_text);
        assertEquals("Lokales", section.getText().toString());
        section.performClick();
        // The drawer closes with an animation, so frames run before its state is checked.
        frames(reader);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Lokales leads back to index 0, the first page.
        assertEquals(0, pager(reader).getCurrentItem());
    }

    @Test
    public void aPageIsBookmarkedWithConfirmationAndUnbookmarked() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        View button = reader.findViewById(R.id.pdfOverlayBookmarkBtn);
        // The button starts inactive because this test's issue has no bookmark after setup.
        assertFalse(button.isActivated());
        tap(reader, R.id.pdfOverlayBookmarkBtn);
        // a page bookmark among the user's bookmarks, with a picture of the page
        StandIn.await(() -> CloudManager.getInstance().isBookmarked(free.getId(), 0)
                && CloudBookmarkManager.getInstance().getBookmarks(true).get(0).getFile().isFile());
        // The button turns active only after the bookmark exists, which the wait above has shown.
        assertTrue(button.isActivated());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.pdf_bookmark_added),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // The strip is opened here so that the bookmark mark on the first thumbnail can be read.
        tap(reader, R.id.pdf_thumbsButton);   // the strip marks the page
        RecyclerView thumbs = reader.findViewById(R.id.pdf_thumbsRecyclerView);
        StandIn.await(() -> thumbs.getChildCount() == 2);
        assertEquals(View.VISIBLE, thumbs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pdfOThumbBookmark).getVisibility());

        // A second tap on the same button removes the bookmark with no wait: both the button and
        // the cloud state change at once.
        tap(reader, R.id.pdfOverlayBookmarkBtn);
        assertFalse(button.isActivated());
        assertFalse(CloudManager.getInstance().isBookmarked(free.getId(), 0));
    }

    @Test
    public void aPageIsSharedAsAJpegPicture() throws IOException {
        // as on a device, the shared pictures folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        tap(reader, R.id.pdf_shareButton);
        // The share menu is a PopupWindow shown from the application context, so the latest popup
        // is read from the App's shadow.
        PopupWindow popup = shadowOf(App.get()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.pdfShare_fullPageButton).performClick();
        // A full-page share sends one picture through a chooser.
        List<Uri> pages = sharedPictures(reader);
        assertEquals(1, pages.size());
        // The URI comes from the app's FileProvider, named by this authority.
        assertEquals("de.oblelia.epaper.fileprovider", pages.get(0).getAuthority());
        // The file is looked up by the URI's last path segment in the public pictures folder.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                pages.get(0).getLastPathSegment());
        try (InputStream in = new FileInputStream(picture)) {
            // The first two bytes are read to check the JPEG start marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());   // JPEG
        }
    }

    /** The pictures of the share chooser that the reader opens. */
    private static List<Uri> sharedPictures(Activity reader) {
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] chooser = new Intent[1];
        StandIn.await(() -> (chooser[0] = shadowOf(reader).getNextStartedActivity()) != null);
        // The started intent is a chooser; the actual send intent rides inside it as EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SEND_MULTIPLE carries its files as a list in EXTRA_STREAM, even when there is
        // only one.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Starts a cut-out from the share menu and moves a finger over the shown page through the
     * points (x, y pairs, from its centre); the size of the shared JPEG.
     */
    private static String cutOut(RZPdfReaderActivity reader, int button, int... points) {
        tap(reader, R.id.pdf_shareButton);
        PopupWindow popup = shadowOf(App.get()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        // Choosing a cut-out closes the share menu before the cut-out layer appears.
        assertFalse(popup.isShowing());
        ViewGroup content = reader.findViewById(android.R.id.content);
        // The cut-out layer is the last child added to the content frame, which is why it is
        // checked to be a CutOutView.
        View layer = content.getChildAt(content.getChildCount() - 1);
        assertTrue(layer instanceof CutOutView);
        frames(reader);
        PdfView page = pageView(reader);
        int[] at = new int[2], pageAt = new int[2];
        layer.getLocationInWindow(at);
        page.getLocationInWindow(pageAt);
        // The page centre is turned into the layer's coordinates: page position minus layer
        // position plus half the page size; with the layer at 0,0 and a 300 by 400 page at 30,50,
        // cx is 180 and cy is 250.
        float cx = pageAt[0] - at[0] + page.getWidth() / 2f, cy = pageAt[1] - at[1] + page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            // The first pair goes down, the last pair goes up and all others move; for six values
            // i takes 0, 2 and 4, giving DOWN, MOVE and UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are spaced 10 ms per step of i, all from the same down time t, so they form
            // one gesture.
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, cx + points[i], cy + points[i + 1], 0));
        }
        // Lifting the finger removes the layer from the window.
        assertEquals(null, layer.getParent());
        List<Uri> pictures = sharedPictures(reader);
        assertEquals(1, pictures.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size and type of the picture without decoding its
        // pixels.
        size.inJustDecodeBounds = true;
        // The shared file is looked up in the app's external cache folder by the URI's last path
        // segment.
        BitmapFactory.decodeFile(new File(App.get().getExternalCacheDir(), pictures.get(0).getLastPathSegment()).getPath(), size);
        assertEquals("image/jpeg", size.outMimeType);
        return size.outWidth + "x" + size.outHeight;
    }

    @Test
    public void aMarkedRectangleOrOutlineOfAPageIsSharedAsAJpeg() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        // The rectangle goes from -60,-40 through the centre to 60,40, so it spans 60-(-60) = 120
        // by 40-(-40) = 80 pixels.
        assertEquals("120x80", cutOut(reader, R.id.pdfShare_rectCutButton, -60, -40, 0, 0, 60, 40));
        // The outline's points span x from -50 to 50 and y from -50 to 40, so its bounding box,
        // and the shared JPEG, is 100 by 90.
        assertEquals("100x90", cutOut(reader, R.id.pdfShare_freeHandCutButton, 0, -50, 50, 0, 0, 40, -50, 0, -10, -40));
    }

    @Test
    public void aPageIsPrinted() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        tap(reader, R.id.pdf_printButton);
        // the page goes to Android's print framework, which the host lacks
        StandIn.await(() -> !ShadowLog.getLogsForTag("PrintManager").isEmpty());
        // Printing shows no dialog that stays open once the page has gone on.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theSearchFindsAWordAndJumpsToItsPage() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        // The search option opens the search cloud; typing alone then starts the search.
        tap(reader, R.id.pdfOverlaySearchOptionBtn);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfSearchCloud).getVisibility());
        ((EditText) reader.findViewById(R.id.pdfSearchEditText)).setText("Pegel");
        TextView count = reader.findViewById(R.id.pdfSearchHitCountText);
        // The count and the list fill at different times, so each has its own wait.
        StandIn.await(() -> count.getText().toString().equals("1 Treffer"));
        ListView list = reader.findViewById(R.id.pdfSearchListView);
        StandIn.await(() -> list.getAdapter().getCount() == 1);
        // getView builds a row from the adapter directly, so the hit can be read without laying
        // out the list.
        View hit = list.getAdapter().getView(0, null, list);
        String context = ((TextView) hit.findViewById(R.id.pdfSearchResultContext)).getText().toString();
        // The context is also the failure message, so a failed test shows the text found.
        assertTrue(context, context.contains("Der Pegel sinkt"));
        // Clicking the single hit moves the pager to index 1, the second page.
        list.performItemClick(hit, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager(reader).getCurrentItem());

        tap(reader, R.id.pdfSearchEditTextClearBtn);
        assertEquals("", ((EditText) reader.findViewById(R.id.pdfSearchEditText)).getText().toString());
        // Clearing the field also hides the result list.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void anIssueWithoutTextOffersNoSearch() throws Exception {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        // The button is checked first so the later GONE comes from the edited index, not from the
        // issue itself.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfOverlaySearchOptionBtn).getVisibility());
        // Back closes this reader before the index file is changed.
        reader.onBackPressed();
        // the issue's index loses its articles, as a brochure has none: no text to search
        File index = new File(App.get().getDownload(free).getTargetDir(), "index.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        json.remove("articles");
        // The file is written back without the articles key, and the reader then reads it when the
        // issue opens again.
        Files.write(index.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        main.openIssue(free, -1, null);
        // The reopened reader hides the search button when the index has no articles.
        assertEquals(View.GONE, reader().findViewById(R.id.pdfOverlaySearchOptionBtn).getVisibility());
    }

    @Test
    public void aReaderTurnedWhileItsIssueOpensLeavesNoDocumentOpenBehind() {
        PausedExecutorService background = new PausedExecutorService();
        // Background tasks wait in this executor until runAll, so the document cannot open before
        // recreate.
        ShadowPausedAsyncTask.overrideExecutor(background);   // files open only when the test lets them
        main.openIssue(free, -1, null);
        ActivityController<RZPdfReaderActivity> reader = Robolectric.buildActivity(RZPdfReaderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // openTask is kept before recreate, since recreate builds a new activity with its own
        // task.
        PdfReaderActivity.OpenDocumentTask first = reader.get().openTask;
        reader.recreate();   // as a turn of the device does, before the issue is open
        // runAll runs the first activity's task and the new one's, in the order they were queued.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The static document belongs to the new activity's task, not to the first one.
        assertNotSame(first.document, PdfReaderActivity.getDocument());
        // A closed document has no path, so the first task's document was closed and not left
        // open.
        assertNull(first.document.getPath());   // closed
    }

    @Test
    public void backClosesTheStripThenTheReaderAndKeepsThePage() {
        // Without consent no page_view events would be recorded to read below.
        BaseApp.getInstance().getAnalyticsTracker().setAnalyticsEnabled(true);   // the user agreed
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(reader).getEvents();
        // The last event logged is the view of the first page.
        FirebaseAnalytics.Event view = events.get(events.size() - 1);
        assertEquals("page_view", view.name);
        assertEquals(free.getId(), view.params.getInt("document_id"));
        // Analytics counts pages from 1, while the pager starts at 0.
        assertEquals(1, view.params.getInt("page"));
        pager(reader).setCurrentItem(1, false);
        tap(reader, R.id.pdf_thumbsButton);
        // The first back closes the strip opened by the tap and leaves the reader running.
        reader.onBackPressed();
        assertFalse(reader.isOverlayShown());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // The last page is kept as pager index 1 for this issue's id.
        assertEquals(1, PdfSettings.getInstance().getLastPage(free.getId()));
        main.openIssue(free, -1, null);
        // Reopening starts the reader at the kept index, passed as PDF_START_LOGICAL_PAGE_IDX.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));
    }

    /** The article "Hochwasser geht zurück" as its link in the kiosk opens it: through the reader. */
    private RZArticleActivity article() {
        // openArticle starts the reader first, and the reader starts the article screen, so the
        // two are taken from the queue in turn.
        main.openArticle(free, "a1003-2", null);
        RZArticleActivity article = next(reader(), RZArticleActivity.class);
        frames(article);
        return article;
    }

    @Test
    public void anArticleScreenPagesThroughTheIssuesArticlesAndKeepsTheFontSize() {
        RZArticleActivity article = article();
        ViewPager pager = article.findViewById(R.id.pdfArticleViewPager);
        // The issue has three articles, and a1003-2 is shown at index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        tap(article, R.id.article_fontSizeButton);
        shadowOf(App.get()).getLatestPopupWindow().getContentView().findViewById(R.id.articleTextSize_fontIncButton).performClick();
        // One step up leaves 17 stored as pdfAvFontSizeJS in the pdfAV preferences, which the
        // article screen keeps.
        assertEquals(17, article.getSharedPreferences("pdfAV", 0).getInt("pdfAvFontSizeJS", 0));
        tap(article, R.id.article_printButton);
        // Printing the article reaches the print framework, as the PrintManager log shows.
        assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
    }

    @Test
    public void anArticlesPinSticks() {
        RZArticleActivity article = article();
        View pin = article.findViewById(R.id.article_pinButton);
        assertFalse(pin.isActivated());
        tap(article, R.id.article_pinButton);
        // The pin is confirmed by a dialog with the bookmark text, which the wait compares.
        StandIn.await(() -> article.getString(R.string.pdf_bookmark_added).equals(StandIn.dialogText()));
        assertTrue(pin.isActivated());
        // The bookmark is stored under the issue's id and the article's id.
        assertTrue(CloudBookmarkManager.getInstance().isBookmarked(0, free.getId(), "a1003-2"));
        // the pin follows the article shown
        ViewPager pager = article.findViewById(R.id.pdfArticleViewPager);
        pager.setCurrentItem(2, false);
        // The article at index 2 has no pin, so the button goes inactive; back at index 1 it is
        // active again.
        StandIn.await(() -> !article.findViewById(R.id.article_pinButton).isActivated());
        pager.setCurrentItem(1, false);
        StandIn.await(() -> article.findViewById(R.id.article_pinButton).isActivated());
    }

    @Test
    public void theArticleIndexOpensASectionAndItsArticle() {
        RZArticleActivity article = article();
        tap(article, R.id.article_menuButton);
        assertTrue(article.isDrawerOpen());
        RecyclerView index = article.findViewById(R.id.pdfIndex_recyclerView);
        // cover, "Lokales" open with the articles of its page, "Kultur" (page 2)
        StandIn.await(() -> index.getAdapter().getItemCount() == 4);
        // Clicking Kultur at position 3 opens its articles below it, so its first article takes
        // position 4.
        index.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.pdfIndexRessort_text).performClick();
        frames(article);
        TextView museum = index.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.pdfIndexArticle_text);
        assertEquals("Museum verlängert Ausstellung", museum.getText().toString());
        museum.performClick();
        frames(article);
        assertFalse(article.isDrawerOpen());
        // That article is the third of the issue, index 2 of the article pager.
        assertEquals(2, ((ViewPager) article.findViewById(R.id.pdfArticleViewPager)).getCurrentItem());
    }

    @Test
    public void anArticleIsReadAloud() {
        // Without a German voice the speech would not start, so it is added before the article
        // opens.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);   // the device has a German voice
        RZArticleActivity article = article();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not start the engine by itself, so onInit is called by hand with
        // SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine has started
        tap(article, R.id.article_audioButton);
        SpeechDialogFragment speech = article.getSpeechFragment();
        // All texts spoken so far are joined with spaces so the start of the article can be
        // checked as one string.
        String spoken = String.join(" ", shadowOf(tts).getSpokenTextList());
        // Speech starts with the section, then the title, then the body text.
        assertTrue(spoken, spoken.startsWith("Lokales Hochwasser geht zurück Aufatmen"));
        speech.getView().findViewById(R.id.articleSpeech_NextArticleButton).performClick();
        frames(article);
        // Next article moves the pager to index 2 and speaks that article.
        assertEquals(2, ((ViewPager) article.findViewById(R.id.pdfArticleViewPager)).getCurrentItem());
        assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().startsWith("Museum verlängert"));
    }

    /** The city edition 1001 (3 pages, edition "stadt"), loaded by its subscriber anna. */
    private Document city() {
        // Logging in with a subscriber account is needed before the city issue can be downloaded;
        // the login is cleared in @After.
        ExternalAboManager anna = (ExternalAboManager) BaseApp.getInstance().createAboAction("anna@example.org", "geheim1");
        assertEquals(LoginResult.LoginStatus.VALID, anna.checkLogin());
        Document city = App.get().getIssueManager().findDocument(1001);
        ZipDownload zip = App.get().getDownload(city);
        assertTrue(main.openIssue(city, -1, null));
        // The same download wait as in setup, now for document 1001.
        StandIn.await(() -> zip.getState() == ZipDownload.DONE);
        return city;
    }

    @Test
    public void anArticleOfAnotherIssueShowsFromThatIssuesFolder() {
        // The free issue's article screen is opened first so the city article follows one already
        // shown.
        article();
        Document city = city();
        main.openArticle(city, "a1001-1", null);
        RZArticleActivity article = next(reader(), RZArticleActivity.class);
        frames(article);
        // The article's HTML loads with the city issue's folder as base URL, ending in a slash so
        // relative paths resolve inside it.
        assertEquals(Uri.fromFile(App.get().getDownload(city).getTargetDir()) + "/",
                shadowOf(article.currentFragment.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aCrosswordOnTheRightPageOfASpreadMakesRoomForTheKeyboard() {
        Document city = city();   // its page 3 holds a crossword
        // The new qualifiers apply to activities built afterwards, so the reader opens as a
        // landscape tablet.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");   // a tablet held sideways: spreads
        main.openIssuePage(city, 2, false);
        RZPdfReaderActivity reader = reader();
        // Opening page 2 shows a spread of two pages.
        assertEquals(2, reader.getPageNumbers().length);   // pages 2 and 3
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                reader.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void anAdvertPageFollowsPageThreeOnlyWithConsent() {
        Document city = city();
        main.openIssue(city, -1, null);
        // Without personalised ads the city issue shows its 3 pages.
        assertEquals(3, pager(reader()).getAdapter().getCount());

        BaseApp.getInstance().getAnalyticsTracker().setAdPersonalization(true);
        main.openIssue(city, -1, null);
        RZPdfReaderActivity reader = reader();
        // With consent one more page follows page 3, giving 4.
        assertEquals(4, pager(reader).getAdapter().getCount());
        pager(reader).setCurrentItem(3, false);
        frames(reader);
        // The page at index 3 is the advert, a custom page rather than a PDF page.
        assertTrue(reader.getCurrentPage().isCustomPage());
        assertEquals(4, pager(reader).getAdapter().getCount());   // the ad loaded: its page stays
    }

    /** The page view the reader shows. */
    private static PdfView pageView(RZPdfReaderActivity reader) {
        ViewPager pager = pager(reader);
        // The pager holds pages next to the one shown, so only the child whose left edge equals
        // the pager's scroll position is on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof PdfView && child.getLeft() == pager.getScrollX()) return (PdfView) child;
        }
        // No matching child means no page is laid out at the current position.
        throw new AssertionError("no page shown");
    }

    /** A finger moving on the shown page from (x, y) in PDF points of its 595 x 842 page by dx. */
    private static void touch(RZPdfReaderActivity reader, float x, float y, float dx) {
        PdfView view = pageView(reader);
        // The page is fitted into the view with the smaller of both ratios and centred; for a 360
        // by 600 view the scale is 360/595, about 0.605.
        float scale = Math.min(view.getWidth() / 595f, view.getHeight() / 842f);
        // With that scale, left is 180 - 180 = 0 and top is 300 - 254.7 = 45.3, the margins around
        // the centred page.
        float left = view.getWidth() / 2f - 595 * scale / 2, top = view.getHeight() / 2f - 842 * scale / 2;
        // PDF point 100,700 becomes 60.5 by 469 in that view.
        float vx = left + x * scale, vy = top + y * scale;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        for (int i = 1; i <= 4; i++) {
            // The finger moves in four even steps of dx / 4; with dx 0 the gesture is a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, vx + dx * i / 4, vy, 0));
        }
        // The finger lifts at t + 50, after the last move at t + 40.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, vx + dx, vy, 0));
        frames(reader);
    }

    @Test
    public void itemsOnAPageOpenTheirLinksPagesAndHtml5Content() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        frames(reader);
        // The tap at the bottom left opens a web link in the browser.
        touch(reader, 100, 700, 0);   // the link to the city festival
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/stadtfest", web.getDataString());

        // This link opens the article screen, at index 1 for that article.
        touch(reader, 300, 170, 0);   // the link to "Hochwasser geht zurück" on page 2
        RZArticleActivity linked = next(reader, RZArticleActivity.class);
        assertEquals(1, ((ViewPager) linked.findViewById(R.id.pdfArticleViewPager)).getCurrentItem());

        // This link moves the pager to page 2 rather than starting an activity.
        touch(reader, 400, 700, 0);   // "more on page 2"
        assertEquals(1, pager(reader).getCurrentItem());
        // the page's HTML5 content opens by itself
        PdfHTML5Activity html5 = next(reader, PdfHTML5Activity.class);
        WebView webView = html5.findViewById(R.id.webView);
        File survey = new File(App.get().getDownload(free).getTargetDir(), "media/umfrage/Umfrage Stadtfest.html");
        // The survey loads from the issue's media folder, and Uri.fromFile encodes the space in
        // its name.
        assertEquals(Uri.fromFile(survey).toString(), shadowOf(webView).getLastLoadedUrl());
        // a link out of the survey's folder opens in the browser, one that no app takes in none
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The link leaves the survey's folder, so the client handles it by starting a browser
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        assertEquals("https://www.example.org/", shadowOf(html5).getNextStartedActivity().getDataString());
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // the next link tests the case where no app takes it.
        shadowOf(App.get()).checkActivities(true);
        // A link no app takes is still handled, and the test goes on without an exception.
        assertTrue(client.shouldOverrideUrlLoading(webView, "umfrage:gut"));
    }

    @Test
    public void aPhotoGalleryOpensFullScreenAndIsSwiped() {
        main.openIssue(free, -1, null);
        RZPdfReaderActivity reader = reader();
        frames(reader);
        // The tap on the gallery opens it in full screen at its first picture.
        touch(reader, 300, 450, 0);
        GalleryRect gallery = GalleryRect.getCurrent();
        assertTrue(gallery.isFullScreen());
        assertEquals(0, gallery.getCurrentIndex());
        // A swipe of 200 points to the left shows the next picture, index 1.
        touch(reader, 400, 450, -200);
        assertEquals(1, gallery.getCurrentIndex());
        reader.onBackPressed();   // closes the full screen, not the reader
        // Back closes the gallery and clears the current one.
        assertEquals(null, GalleryRect.getCurrent());
        assertFalse(reader.isFinishing());
    }
}
