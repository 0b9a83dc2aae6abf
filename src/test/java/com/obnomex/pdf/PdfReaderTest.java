package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.model.Document;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.search.PageLayoutBuilder;
import com.obnomex.pdf.engine.search.SearchHit;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;
import com.obnomex.epaper.reader.RZArticleActivity;
import de.oblelia.epaper.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J18-J21, J25, J26 (base reader), J29 (base article view): the PDF reader on a downloaded issue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PdfReaderTest {

    private Document free;
    private File dir;
    private ActivityController<PdfReaderActivity> reader;

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    @Before
    public void download() {
        StandIn.awaitInit();
        for (Document d : App.get().getIssueManager().getProfiles().get(0).getDocuments()) {
            if (d.isFree()) free = d;
        }
        ZipDownload download = App.get().getDownload(free);
        assertTrue(App.get().startDownload(free));
        StandIn.await(() -> download.getState() == ZipDownload.DONE);
        dir = download.getTargetDir();
    }

    @After
    public void close() {
        if (PdfReaderActivity.getInstance() != null) {
            PdfReaderActivity.getInstance().closeDocument();
        }
    }

    private Intent readerIntent(File path) {
        String url = free.getDownloadUrl().substring(0, free.getDownloadUrl().length() - "/download".length());
        return PdfSettings.getInstance().createStarter(App.get(), path)
                .setDocument(free.getId(), "Stadtausgabe", free.getTitle(), free.getDate(), free.getReleaseDate())
                .setPpd(url, null).getIntent();
    }

    private PdfReaderActivity open(Intent intent) {
        reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        StandIn.await(() -> PdfReaderActivity.getDocument() != null && reader.get().getPageAt(0) != null);
        return reader.get();
    }

    @Test
    public void theNativeStandInReadsPageSizesAndPaintsPagesWhite() {
        PDFCore core = new PDFCore(new File(dir, "page_1.pdf").getPath(), PdfSettings.pdfCoreConfig);
        assertTrue(core.open());
        assertEquals(1, core.getPageCount());
        PdfPage page = core.getPage(0);
        assertEquals(595, page.getWidth());
        assertEquals(842, page.getHeight());
        assertTrue(page.isSinglePage());

        Bitmap bitmap = Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        core.setPage(0);
        assertTrue(core.renderPage2(0, bitmap, 0, 20, 0, 28, 0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
        core.close(false);
        assertNull(core.getPage(0));

        assertFalse(new PDFCore(new File(dir, "index.json").getPath(), 16).open());
    }

    @Test
    public void theReaderOpensTheIssueAndPagesThroughIt() {
        Intent intent = readerIntent(dir);
        intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", 1);
        PdfReaderActivity activity = open(intent);

        ViewPager pager = activity.findViewById(R.id.pdfViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertArrayEquals(new int[] {1}, activity.getRawPageIndexes());
        assertArrayEquals(new int[] {2}, activity.getPageNumbers());
        assertEquals(2, activity.getPages().length);

        pager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {0}, activity.getRawPageIndexes());
        assertEquals(0, PdfSettings.getInstance().getLastPage(free.getId()));

        // every page is on disk: the page-by-page bar stays hidden
        View bar = activity.findViewById(R.id.pdfReaderInclPPDBar);
        StandIn.await(() -> bar.getVisibility() == View.GONE);

        // the renderer paints the page
        PageRenderer.RenderResult[] result = new PageRenderer.RenderResult[1];
        activity.getPageRenderer().renderPage(1, false, true, 60, 84, new PageRenderListener() {
            @Override
            public void onPageRendered(PageRenderer.RenderResult r, boolean scaled) {
                result[0] = r;
            }
        });
        StandIn.await(() -> result[0] != null);
        assertEquals(1, result[0].getPageIndex());
        assertEquals(Color.WHITE, result[0].getBitmap().getPixel(10, 10));
    }

    @Test
    public void theOverlayShowsThumbnailsAndJumpsToAPage() {
        PdfReaderActivity activity = open(readerIntent(dir));
        assertFalse(activity.isOverlayShown());
        activity.showOverlay();
        assertTrue(activity.isOverlayShown());
        assertEquals("Stadtausgabe", ((android.widget.TextView) activity.findViewById(R.id.pdfOverlayTopBarTitleTextView)).getText().toString());

        HorizontalListView thumbs = activity.findViewById(R.id.pdfOverlayThumbsListView);
        thumbs.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(124, View.MeasureSpec.EXACTLY));
        thumbs.layout(0, 0, 360, 124);
        assertEquals(2, thumbs.getChildCount());
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pdfViewPager);
        assertEquals(1, pager.getCurrentItem());

        activity.onBackPressed();
        assertFalse(activity.isOverlayShown());
    }

    @Test
    public void searchFindsArticleTextAndShowsItsPage() {
        PdfReaderActivity activity = open(readerIntent(dir));
        assertNotNull(activity.getPageLayout());

        List<SearchHit> hits = new PageLayoutBuilder(activity.getRenderConfig(), PdfReaderActivity.getDocument())
                .findText("hochwasser", null).getHits();
        assertEquals(1, hits.size());
        assertEquals(1, hits.get(0).getPageIndex());
        assertTrue(hits.get(0).getContextHtml().contains("<b>Hochwasser</b>"));

        activity.showOverlay();
        activity.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfSearchCloud).getVisibility());
        ((EditText) activity.findViewById(R.id.pdfSearchEditText)).setText("Pegel");
        StandIn.await(() -> activity.getPageLayout().getCount() == 1);
        ListView list = activity.findViewById(R.id.pdfSearchListView);
        StandIn.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pdfViewPager)).getCurrentItem());
    }

    @Test
    public void pagesAreBookmarkedLocally() {
        PdfReaderActivity activity = open(readerIntent(dir));
        assertFalse(activity.areAllBookmarked(new int[] {0}));
        activity.addToPinboard(new int[] {0});
        StandIn.await(() -> PdfReaderActivity.noteStore.findBookmark(null, 0).getThumbnail().isFile());
        assertTrue(activity.areAllBookmarked(new int[] {0}));
        assertTrue(activity.isBookmarked(activity.getPages()[0]));
        activity.deleteBookmarks(new int[] {0});
        assertFalse(activity.areAllBookmarked(new int[] {0}));
    }

    @Test
    public void missingPagesAreLoadedPageByPage() throws IOException {
        File partial = new File(dir.getParentFile(), "partial1003");
        partial.mkdirs();
        Files.copy(new File(dir, "index.json").toPath(), new File(partial, "index.json").toPath());
        Files.copy(new File(dir, "page_1.pdf").toPath(), new File(partial, "page_1.pdf").toPath());

        List<boolean[]> updates = new ArrayList<>();
        PdfPPDService.registerListener(App.get(), partial, new PdfPPDService.PdfPpdListener() {
            @Override
            public void onPpdUpdate(int from, int to, boolean[] guaranteed) {
                updates.add(guaranteed);
            }
        });
        PdfReaderActivity activity = open(readerIntent(partial));
        StandIn.await(() -> !updates.isEmpty() && updates.get(updates.size() - 1)[1]);
        assertTrue(new File(partial, "page_2.pdf").isFile());
        assertFalse(updates.get(0)[1]);
        assertTrue(activity.getCurrentDocument().getPage(1) != null);
    }

    @Test
    public void theIssueIndexIsTheMediaOfItsPages() {
        PdfReaderActivity activity = open(readerIntent(dir));
        List<BookmarkStore.Item> page2 = activity.getBookmarksForPage(1);
        assertEquals(2, page2.size());
        BookmarkStore.Article article = (BookmarkStore.Article) page2.get(0);
        assertEquals("Hochwasser geht zurück", article.getTitle());
        assertTrue(article.getHtml().contains("<h1>Hochwasser geht zurück</h1>"));

        assertTrue(PdfArticleViewActivity.launchArticleActivity(activity, article, activity.getBookmarks()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RZArticleActivity.class.getName(), started.getComponent().getClassName());
        PdfArticleViewActivity articles = Robolectric.buildActivity(RZArticleActivity.class, started).setup().get();
        ViewPager pager = articles.findViewById(R.id.pdfArticleViewPager);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void thePageGridReturnsThePickedPage() {
        PdfReaderActivity activity = open(readerIntent(dir));
        activity.showOverlay();
        activity.findViewById(R.id.pdfOverlayThumbGridBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfIndexActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PdfIndexActivity> grid = Robolectric.buildActivity(PdfIndexActivity.class, started).setup();
        GridView view = grid.get().findViewById(R.id.pdfIndexGrid);
        assertEquals(2, view.getAdapter().getCount());
        grid.get().onItemClick(view, null, 1, 1);
        assertEquals(2, shadowOf(grid.get()).getResultCode());
        assertTrue(grid.get().isFinishing());

        assertTrue(activity.getReaderOverlay().onPageSelectResult(8922, 2, null));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pdfViewPager)).getCurrentItem());
    }
}
