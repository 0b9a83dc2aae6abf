/*
 * Opens a downloaded free issue in the HTML reader through HtmlReader.builder() and follows the
 * reader's ViewPager. It checks the page shown at start, a page PDF fetched again from the server
 * after it was deleted, the article view added on a title tap, and two back presses that first
 * return to the page and then close the reader. Page content is checked through the data each
 * WebView last loaded, because the pager keeps only the shown page and its neighbours as children.
 */
package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** An issue's pages in the app's HTML reader, opened through HtmlReader.builder(). */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest {

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
    }

    /** The web view among the reader's pages (the shown one and its neighbours) that shows html. */
    private static WebView showing(ViewPager pager, String html) {
        // Every child of the pager is cast to WebView, so the pager must hold nothing else; the
        // first child whose last loaded data contains html is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView page = (WebView) pager.getChildAt(i);
            if (shadowOf(page).getLastLoadDataWithBaseURL().data.contains(html)) return page;
        }
        throw new AssertionError("no page shows " + html);
    }

    @Test
    public void theBuilderOpensAnIssuesPagesAndBackReturnsFromAnArticle() {
        MainActivity main = StandIn.launch();
        Document free = null;
        // The loop does not stop at a match, so the last free document of the first profile is the
        // one used.
        for (Document d : App.get().getIssueManager().getProfiles().get(0).getDocuments()) {
            if (d.isFree()) free = d;
        }
        ZipDownload zip = App.get().getDownload(free);
        assertTrue(main.openIssue(free, -1, null));
        // openIssue only starts the download; the reader needs the unpacked files, so the test
        // waits for DONE.
        StandIn.await(() -> zip.getState() == ZipDownload.DONE);

        File index = new File(zip.getTargetDir(), "index.json");
        File page2 = new File(zip.getTargetDir(), "page_2.pdf");
        // Deleting page 2 makes the reader load that PDF from the server, which the request check
        // below proves.
        assertTrue(page2.delete());
        // setStartPage(1) selects pager item 1; with two items, that is the last page.
        assertTrue(HtmlReader.builder(main, index).setIssue(free).setStartPage(1).start());
        Intent started = shadowOf(main).getNextStartedActivity();
        IssueHtmlReaderActivity reader = Robolectric.buildActivity(IssueHtmlReaderActivity.class, started).setup().get();
        ViewPager pager = reader.findViewById(R.id.htmlViewPager);
        StandIn.await(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // the shown page's PDF is fetched from the issue's page-by-page address
        StandIn.await(() -> page2.isFile());
        assertFalse(StandIn.requests("GET /issues/" + free.getId() + "/pages/2.pdf").isEmpty());
        WebView page = showing(pager, "Hochwasser geht zurück</a>");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Museum verlängert Ausstellung</a>"));

        // a tap on an article's title shows the issue's articles at that one
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "article:a1003-3"));
        // The tap is handled in a posted step; a second of looper time lets the pager add the
        // article view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The article view becomes a third item after the two pages and is the one selected.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        showing(pager, "<h1>Museum verlängert Ausstellung</h1>");

        // back returns to the page, then closes the reader and releases what it read
        reader.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // Once the reader closes, its reader field is set to null.
        assertNull(reader.reader);
    }
}
