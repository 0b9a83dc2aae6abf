/*
 * Builds the list and view widgets straight from attribute sets made with
 * Robolectric.buildAttributeSet, lays them out at fixed pixel sizes and checks the result. It
 * covers paged carousels and their page indicators, a carousel sized by a column count, an autofit
 * grid, sticky section headers, tinting from a color state list, and DimenScaler. The qualifier
 * w540dp-h800dp-port-mdpi gives density 1, so px and dp match on a 540 x 800 screen. list() puts a
 * layout manager and an adapter on a fresh RecyclerView and runs one exact measure and layout.
 * Items is a plain adapter whose every tenth position starts a section.
 */
package com.obnomex.epaper.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.uilib.StickyHeaderAdapter;
import com.obnomex.uilib.TintableImageView;
import com.obnomex.util.DimenScaler;

import de.oblelia.epaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The list and view widgets, configured from XML attributes as a layout gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h800dp-port-mdpi")
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives a widget one attribute, as a layout tag carrying that attribute would.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private static class Holder extends RecyclerView.ViewHolder {
        Holder(View v) {
            super(v);
        }
    }

    private static class Items extends StickyHeaderAdapter<Holder> {
        int count;
        /**
         * Last position bound, or -1 before any binding; the sticky-header test reads it to see
         * which row the header was bound to.
         */
        int lastBound = -1;

        Items(int count) {
            this.count = count;
        }

        @Override
        public boolean isStickyPosition(int position) {
            // Positions 0, 10 and 20 start sections, so 30 items make three.
            return position % 10 == 0;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView v = new TextView(parent.getContext());
            // Rows are 10 px high, so a 50 px list shows five of them.
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            // Clickable so the row view can take the pressed state the header test checks.
            v.setClickable(true);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            ((TextView) holder.itemView).setText("item " + position);
            lastBound = position;
        }

        @Override
        public int getItemCount() {
            return count;
        }

        View header() {
            // stickyHolder comes from StickyHeaderAdapter; its view is the header whose pressed
            // state the test reads.
            return stickyHolder.itemView;
        }
    }

    private RecyclerView list(RecyclerView.LayoutManager lm, RecyclerView.Adapter<?> adapter, int w, int h) {
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        layout(rv, w, h);
        return rv;
    }

    /**
     * Measures with EXACTLY specs and lays out at 0, 0 as a parent of that size would; calling it
     * again reruns layout after data changes.
     */
    private void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test
    public void pagedCarouselCountsPagesAndReportsThePageToItsIndicators() {
        // Items of 100 px in a 200 px list give two per page, so six items make three pages and
        // three indicator views.
        PagedLinearLayoutManager lm = new PagedLinearLayoutManager(context, attrs(R.attr.itemWidth, "100px"), 0, 0);
        PageControlLayout indicators = new PageControlLayout(context, null);
        indicators.setPageIndicatorLayoutId(android.R.layout.simple_list_item_1);
        lm.setPageListener(indicators);
        RecyclerView rv = list(lm, new Items(6), 200, 100);

        assertEquals(3, lm.getPageCount());
        assertEquals(3, indicators.getChildCount());
        // The current page's indicator is the disabled one.
        assertFalse(indicators.getChildAt(0).isEnabled());
        assertEquals(4, rv.getChildCount()); // current and next page

        // A 150 px scroll ends on page 1; its indicator becomes disabled and page 0's is enabled
        // again.
        rv.scrollBy(150, 0);
        assertEquals(1, lm.getCurrentPage());
        assertFalse(indicators.getChildAt(1).isEnabled());
        assertTrue(indicators.getChildAt(0).isEnabled());
    }

    @Test
    public void pagedCarouselKeepsToItsPages() {
        // no item width given: nothing is laid out
        assertEquals(0, list(new PagedLinearLayoutManager(context, null, 0, 0), new Items(3), 200, 100).getChildCount());

        // Two items fill a single page, so the scroll is undone and the first item stays at left
        // 0.
        RecyclerView one = list(new PagedLinearLayoutManager(context, attrs(R.attr.itemWidth, "100px"), 0, 0), new Items(2), 200, 100);
        one.scrollBy(150, 0);   // a swipe on the only page
        assertEquals(0, one.getChildAt(0).getLeft());

        PagedLinearLayoutManager lm = new PagedLinearLayoutManager(context, attrs(R.attr.itemWidth, "100px"), 0, 0);
        Items items = new Items(6);
        RecyclerView rv = list(lm, items, 200, 100);
        // Scrolls of 150 and then 200 px move two pages to page 2. Removing items 2 to 5 leaves
        // one page, and the next layout puts the current page back to 0 with the first item at
        // left 0.
        rv.scrollBy(150, 0);
        rv.scrollBy(200, 0);
        assertEquals(2, lm.getCurrentPage());
        items.count = 2;   // the last two pages' items go
        items.notifyItemRangeRemoved(2, 4);
        layout(rv, 200, 100);
        assertEquals(0, lm.getCurrentPage());
        assertEquals(0, rv.findViewHolderForAdapterPosition(0).itemView.getLeft());
    }

    @Test
    public void wrapCarouselDerivesItemWidthFromColumns() {
        // Three columns mean three items per page, so seven items fill pages of 3, 3 and 1 and
        // page 1 starts at item 3.
        PagedWrapLinearLayoutManager lm = new PagedWrapLinearLayoutManager(context, attrs(R.attr.columns, "3"), 0, 0);
        list(lm, new Items(7), 320, 100);
        assertEquals(3, lm.getPageCount());
        assertEquals(3, lm.firstItemOnPage(1));
    }

    @Test
    public void autofitGridFitsWholeColumns() {
        // 480 / 120 = 4 whole columns of the given width, laid out vertically.
        GridAutofitLayoutManager lm = new GridAutofitLayoutManager(context, attrs(R.attr.columnWidth, "120px"), 0, 0);
        list(lm, new Items(10), 480, 200);
        assertEquals(4, lm.getSpanCount());
        assertEquals(GridLayoutManager.VERTICAL, lm.getOrientation());
    }

    private void tap(RecyclerView rv, int... actions) {
        // Every event is at x 50, y 2, inside the top 10 px row where the header sits in a list
        // drawn from 0, 0.
        for (int action : actions) rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, 2, 0));
    }

    private void drawn(RecyclerView rv) {
        // Drawing runs the list's item decoration, where the header is bound, so each check draws
        // after moving the list.
        layout(rv, 100, 50);
        rv.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void stickyHeaderBindsTheSectionAboveTheFirstVisibleItem() {
        Items items = new Items(30);
        LinearLayoutManager lm = new LinearLayoutManager(context);
        RecyclerView rv = list(lm, items, 100, 50);
        // With row 12 at the top, the section above it starts at 10, so the header is the last
        // binding and lastBound is 10.
        lm.scrollToPositionWithOffset(12, 0);
        drawn(rv);
        assertEquals(10, items.lastBound);

        // the section's row changes off screen: the header binds it anew
        items.lastBound = -1;
        items.notifyItemChanged(10);
        drawn(rv);
        assertEquals(10, items.lastBound);

        // With row 3 at the top, the section is the one starting at 0.
        lm.scrollToPositionWithOffset(3, 0);
        drawn(rv);
        assertEquals(0, items.lastBound);

        // a gesture begun on the header goes to the header to its end
        tap(rv, MotionEvent.ACTION_DOWN);
        assertTrue(items.header().isPressed());
        tap(rv, MotionEvent.ACTION_CANCEL);
        assertFalse(items.header().isPressed());

        // new data: a tap before the header is drawn again goes to the list
        items.notifyDataSetChanged();
        tap(rv, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);

        // the list given the adapter again draws one header
        rv.setAdapter(null);
        rv.setAdapter(items);
        assertEquals(1, rv.getItemDecorationCount());
    }

    @Test
    public void tintFollowsTheViewState() {
        TintableImageView icon = new TintableImageView(context,
                attrs(R.attr.tintColorStateList, "@android:color/primary_text_dark"));
        ColorStateList tints = context.getColorStateList(android.R.color.primary_text_dark);
        // A disabled view is tinted with the list's color for the disabled drawable state, applied
        // as an SRC_ATOP color filter; without the attribute no filter is set.
        icon.setEnabled(false);
        int disabled = tints.getColorForState(icon.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        TintableImageView plain = new TintableImageView(context, null);
        plain.setEnabled(false);
        assertNull(plain.getColorFilter());
    }

    @Test
    public void scalerScalesFromTheReferenceDevice() {
        // dsScaleByHeight 0 scales by width only: 540 / 1080 halves 100 to 50 for both flag
        // values.
        DimenScaler byWidth = DimenScaler.fromAttributes(context, null, attrs(R.attr.dsScaleByHeight, "0"));
        // reference 1080 x 1920 portrait, screen 540 x 800
        assertEquals(50, byWidth.scaleByFlags(100, 0x0001));
        assertEquals(50, byWidth.scaleByFlags(100, 0x0002));

        // With dsScaleByHeight 2 the 0x0002 flag also takes height into account, and 100 becomes
        // 41, below the 50 that width alone gives.
        DimenScaler heightToo = DimenScaler.fromAttributes(context, null, attrs(R.attr.dsScaleByHeight, "2"));
        assertEquals(41, heightToo.scaleByFlags(100, 0x0002));

        // dsScaleByWidth 0 turns width scaling off, so 100 stays 100.
        DimenScaler off = DimenScaler.fromAttributes(context, null, attrs(R.attr.dsScaleByWidth, "0"));
        assertEquals(100, off.scaleByFlags(100, 0x0001));
    }
}
