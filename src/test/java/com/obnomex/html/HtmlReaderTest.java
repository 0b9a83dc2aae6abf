package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;
import com.obnomex.pdf.engine.PdfFile;
import com.obnomex.util.download.zip.ZipDownload;

import de.oblelia.epaper.R;
import de.oblelia.epaper.StandIn;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** J72: the HTML reader library, with an app's reader that lists each page's article titles. */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest {

    /** An app's HTML reader: one page per page of the issue's index, showing its titles. */
    public static class TitlesReaderActivity extends HtmlReaderActivity {
        static Model lastModel;

        @Override
        protected HtmlReaderModel createReader(Profile group, Document issue, String indexUrl) {
            return lastModel = new Model(new File(indexUrl));
        }
    }

    static class Model extends HtmlReaderModel {
        final File indexFile;
        final List<String> pages = new ArrayList<>();
        boolean closed;
        Adapter adapter;

        Model(File indexFile) {
            this.indexFile = indexFile;
        }

        @Override
        public boolean preload() {
            try {
                PdfFile index = new PdfFile(indexFile.getParentFile(), indexFile);
                for (int i = 0; i < index.getPageCount(); i++) pages.add("");
                JSONArray articles = index.getArticles();
                for (int i = 0; i < articles.length(); i++) {
                    int page = articles.getJSONObject(i).getInt("page");
                    pages.set(page, pages.get(page) + articles.getJSONObject(i).getString("title") + "\n");
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public HtmlPagerAdapter createPagerAdapter() {
            return adapter = new Adapter(pages);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    static class Adapter extends PagerAdapter implements HtmlPagerAdapter {
        final List<String> pages;
        final List<boolean[]> updates = new ArrayList<>();
        ViewPager pager;

        Adapter(List<String> pages) {
            this.pages = pages;
        }

        @Override
        public void attach(ViewPager pager) {
            this.pager = pager;
            pager.setAdapter(this);
        }

        @Override
        public void detach() {
            pager = null;
        }

        @Override
        public int getCurrentPage() {
            return pager != null ? pager.getCurrentItem() : 0;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void setPage(ViewPager pager, int currentPage) {
            pager.setCurrentItem(currentPage, false);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView v = new TextView(container.getContext());
            v.setText(pages.get(position));
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onPpdUpdate(int rangeFrom, int rangeTo, boolean[] guaranteed) {
            updates.add(guaranteed);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private Document free;
    private File index;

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
        App.get().startDownload(free);
        StandIn.await(() -> download.getState() == ZipDownload.DONE);
        index = new File(download.getTargetDir(), "index.json");
    }

    @Test
    public void theBuilderOpensTheReaderAtItsStartPage() {
        new HtmlReader(TitlesReaderActivity.class);
        HtmlReader.Builder builder = HtmlReader.builder(App.get(), index).setIssue(free).setStartPage(1)
                .setBookmarksPrefix(null);
        Intent intent = builder.getIntent();
        assertEquals(index.getAbsolutePath(), intent.getStringExtra("HTML_INDEX_FILE_PATH"));
        assertEquals(free.getId(), intent.getIntExtra("HTML_ISSUE_ID", -1));
        assertTrue(!intent.hasExtra("HTML_BOOKMARKS_PREFFIX"));
        String base = free.getDownloadUrl().substring(0, free.getDownloadUrl().length() - "/download".length());
        intent.putExtra("ppdUrlTemplate", base);

        ActivityController<TitlesReaderActivity> controller = Robolectric.buildActivity(TitlesReaderActivity.class, intent).setup();
        StandIn.await(() -> TitlesReaderActivity.lastModel != null && TitlesReaderActivity.lastModel.adapter != null);
        Model model = TitlesReaderActivity.lastModel;
        ViewPager pager = controller.get().findViewById(R.id.htmlViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(model.pages.get(1).contains("Hochwasser geht zurück"));

        // the page-by-page download tells the adapter that every page is there
        StandIn.await(() -> !model.adapter.updates.isEmpty());
        boolean[] state = model.adapter.updates.get(model.adapter.updates.size() - 1);
        assertTrue(state[0] && state[1]);

        // back with no page history closes the reader and releases its model
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertTrue(model.closed);
    }
}
