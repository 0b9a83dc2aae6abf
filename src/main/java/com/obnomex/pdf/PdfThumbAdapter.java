/*
 * Drives a PDF reader's overlay: a strip of page thumbnails plus a top bar with bookmark,
 * thumbnail-grid, share, cut and search buttons, each opening a floating panel ("cloud"). The
 * constructor wires every view found in the reader activity's layout to this one adapter, which
 * handles thumbnail list clicks and button clicks. selectedPages holds the raw indexes of the
 * pages on screen. It drives the current-page marking, the bookmark state and sharing. showPages
 * and setSelectedPages refresh it, and the list shows no items while the overlay container is
 * hidden. Sharing exports the selected pages to image files through the page renderer and then
 * sends them with an Intent.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.search.PageLayoutManager;
import com.obnomex.uilib.HorizontalListView;

import app.resources.string.StringResources;
import de.oblelia.epaper.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for the bottom thumbnails, it also fills in the rest of the GUI items such as the top
 * action bar and search panel.
 */
public class PdfThumbAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = PdfThumbAdapter.class.getSimpleName();
    /**
     * Taken from the activity; the adapter position of a thumbnail is its index into this array,
     * both for binding and for openPage.
     */
    protected PdfPage[] pages;
    /**
     * Format strings filled by pageLabel: the single one receives one page number, the double one
     * two.
     */
    protected String singlePageFormat;
    protected String doublePageFormat;
    protected String firstPageLabel;
    /**
     * Target pixel sizes for exported share images; shareDoubleWidthPx is used for pages that are
     * not single pages, and all exports share the same height.
     */
    protected int shareWidthPx;
    protected int shareDoubleWidthPx;
    protected int shareHeightPx;
    /**
     * Raw page indexes of the current single page or spread (one or two entries); null until
     * showPages, setSelectedPages or syncSelectedPages assigns it, and code such as
     * refreshSelection and the share branch expects it non-null.
     */
    protected int[] selectedPages;
    // overlay views
    protected View overlayContainer;
    /**
     * Full-screen click catcher made visible whenever a cloud opens; clicking it closes every
     * cloud, so its visibility tells whether a cloud is open.
     */
    protected View overlayOuter;
    protected ImageView bookmarkBtn;
    protected View bookmarkSetCloud;
    protected View bookmarkUnsetCloud;
    protected View setBookmarkBtn;
    protected View unsetBookmarkBtn;
    protected ImageView thumbGridBtn;
    protected ImageView shareBtn;
    protected View shareCloud;
    protected View sharePageByEmailBtn;
    protected View cutOptionBtn;
    protected View cutCloud;
    protected View rectCutBtn;
    protected View freeCutBtn;
    protected ImageView searchOptionBtn;
    protected View searchCloud;
    protected EditText searchEdit;
    protected ListView searchList;
    protected HorizontalListView thumbsList;
    protected TextView titleView;
    protected InputMethodManager inputManager;
    /**
     * When false, hideOverlay, toggleOverlay and showPages do nothing, so the container keeps
     * whatever visibility it already has.
     */
    protected boolean overlayEnabled = true;

    private PdfReaderActivity activity;

    /**
     * Requires PdfReaderActivity.getInstance() to be set and its layout inflated, since every view
     * is looked up from it here.
     */
    public PdfThumbAdapter() {
        activity = PdfReaderActivity.getInstance();
        singlePageFormat = activity.getString(StringResources.pdf_singlePageFormat);
        doublePageFormat = activity.getString(StringResources.pdf_doublePageFormat);
        firstPageLabel = activity.getString(StringResources.pdf_firstPage);

        // store share page image height and width in px
        this.shareWidthPx = activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        this.shareDoubleWidthPx = activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        this.shareHeightPx = activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

        // get reference to pages from activity
        pages = activity.getPages();

        // initOverlayViews runs while overlayEnabled still has its default of true; the resource
        // value only replaces it on the next line.
        overlayContainer = initOverlayViews();

        overlayEnabled = activity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
    }

    /**
     * Factory hook so a subclass can return its own ThumbHolder; getView casts each view tag to
     * ThumbHolder.
     */
    protected ThumbHolder newHolder(View view) {
        return new ThumbHolder(view);
    }

    /**
     * Factory hook used by the email share branch of onClick; it receives one file per selected
     * page and the matching raw indexes.
     */
    protected ShareTask newShareTask(File[] files, int[] pageNums) {
        return new ShareTask(files, pageNums);
    }

    /**
     * Formats the page number / range into a string for display
     */
    public String pageLabel(int[] pageNums) {
        // return page labels
        final String pageLabel;
        // A single entry uses the single format, for example {3} gives singlePageFormat with 3;
        // any other length uses only the first two entries, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (pageNums.length == 1) {
            pageLabel = String.format(singlePageFormat, pageNums[0]);
        } else {
            pageLabel = String.format(doublePageFormat, pageNums[0], pageNums[1]);
        }
        return pageLabel;
    }

    /**
     * Builds a comma list from the numbers, for example {4, 5, 6} gives "4, 5, 6"; an empty array
     * throws because the first element is read unconditionally.
     */
    public String joinPages(int[] pageNums) {
        String joined = Integer.toString(pageNums[0]);
        for (int t = 1; t < pageNums.length; t++) {
            joined += ", " + pageNums[t];
        }
        return joined;
    }

    public PdfReaderActivity getActivity() {
        return activity;
    }

    /**
     * Set the top action bar (all View object)
     */
    protected View initOverlayViews() {

        View overlayContainer = activity.findViewById(R.id.pdfReaderOverlayViewContainer);

        inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The toolbar is made INVISIBLE rather than GONE, so it still takes up its space in the
        // layout.
        if(getActivity().isToolbarHidden()){
            View toolbarLayout = activity.findViewById(R.id.pdfOverlayToolbarLayout);
            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(View.INVISIBLE);
            }
        }

        // set thumbnails
        thumbsList = activity.findViewById(R.id.pdfOverlayThumbsListView);
        // Every view lookup in this method is null-checked except the cut buttons and the search
        // panel children, which are assumed present once their parent button exists.
        if (thumbsList != null) {
            thumbsList.setAdapter(this);
            thumbsList.setOnItemClickListener(this);
        }

        // set bookmark button
        bookmarkBtn = activity.findViewById(R.id.pdfOverlayBookmarkBtn);
        if (bookmarkBtn != null) {
            // Bookmarking is only offered when the activity has a bookmark manager; otherwise the
            // button is removed from the layout.
            if (getActivity().getBookmarkManager()==null) {
                bookmarkBtn.setVisibility(View.GONE);
            } else {
                bookmarkBtn.setOnClickListener(this);
            }
        }

        // set the thumb grid button
        thumbGridBtn = activity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if (thumbGridBtn != null) {
            // The grid button needs an activity class to launch from onClick, so without one it is
            // hidden.
            if (PdfSettings.getInstance().getThumbGridActivityClass() == null) {
                thumbGridBtn.setVisibility(View.GONE);
            } else {
                thumbGridBtn.setOnClickListener(this);
            }
        }

        // set share button and cloud
        shareBtn = activity.findViewById(R.id.pdfOverlayShareBtn);
        if(shareBtn != null) {
            // When sharing is disabled the button becomes INVISIBLE and keeps its slot in the bar.
            if(activity.isShareEnabled()){
                shareBtn.setVisibility(View.VISIBLE);
                shareBtn.setOnClickListener(this);
            }else{
                shareBtn.setVisibility(View.INVISIBLE);
            }
        }
        shareCloud = activity.findViewById(R.id.pdfShareOptionsCloud);

        // set share options
        sharePageByEmailBtn = activity.findViewById(R.id.pdfSharePageByEmailBtn);
        if (sharePageByEmailBtn != null) {
            sharePageByEmailBtn.setOnClickListener(this);
        }

        // set cut options
        cutOptionBtn = activity.findViewById(R.id.pdfOverlayCutOptionBtn);
        // The cut cloud and both cut buttons are only looked up when the cut option button exists.
        if(cutOptionBtn != null){
            cutOptionBtn.setOnClickListener(this);
            cutCloud = activity.findViewById(R.id.pdfCutOptionsCloud);
            rectCutBtn = activity.findViewById(R.id.pdfRectCutBtn);
            rectCutBtn.setOnClickListener(this);
            freeCutBtn = activity.findViewById(R.id.pdfFreeCutBtn);
            freeCutBtn.setOnClickListener(this);
        }

        // set the view for capturing click
        overlayOuter = activity.findViewById(R.id.pdfOverlayOuterLayout);
        // overlayOuter is also the dismiss target that toggleOverlay and dismissOverlay click
        // programmatically.
        if (overlayOuter != null) {
            overlayOuter.setOnClickListener(this);
        }

        // set bookmark options
        bookmarkSetCloud = activity.findViewById(R.id.pdfBookmarkSetCloud);
        bookmarkUnsetCloud = activity.findViewById(R.id.pdfBookmarkUnsetCloud);
        setBookmarkBtn = activity.findViewById(R.id.pdfSetBookmarkBtn);
        if (setBookmarkBtn != null) {
            setBookmarkBtn.setOnClickListener(this);
        }
        unsetBookmarkBtn = activity.findViewById(R.id.pdfUnsetBookmarkBtn);
        if (unsetBookmarkBtn != null) {
            unsetBookmarkBtn.setOnClickListener(this);
        }

        // set top bar title
        titleView = activity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if ((titleView != null) && (activity.getDocumentTitle() != null)) {
            titleView.setText(activity.getDocumentTitle());
        }


        searchOptionBtn = activity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        // Search needs the activity's PageLayoutManager; without one the button is removed and the
        // search fields stay null, which the overlayOuter branch of onClick checks before clearing
        // search.
        if(searchOptionBtn != null){
            final PageLayoutManager pgLayout = activity.getPageLayout();
            if(pgLayout == null) {
                // can not set this if it does not have page layout
                searchOptionBtn.setVisibility(View.GONE);
            }
            else{
                searchOptionBtn.setOnClickListener(this);
                searchCloud = activity.findViewById(R.id.pdfSearchCloud);
                searchEdit = searchCloud.findViewById(R.id.pdfSearchEditText);
                searchList = searchCloud.findViewById(R.id.pdfSearchListView);
                // Touching the result list hides the keyboard; returning false leaves the touch to
                // the list so it still scrolls and takes clicks.
                searchList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent e) {
                        inputManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                        return false;
                    }
                });
                // The layout manager is handed the edit field and result list, which connects the
                // query text to the results.
                pgLayout.attachEditText(searchEdit);
                pgLayout.attachList(searchList);
                // If the edit field already contains text, the search cloud is reopened at once
                // through the same onClick path a user tap takes.
                if(searchEdit.getText().length() > 0){
                    searchOptionBtn.performClick();
                }
            }
        }

        // For each top-bar button removed with GONE, the clouds and title that sit to its left
        // have their right margin cut by that button's width. For example, a margin of 120 and a
        // button width of 48 leave 72.
        if(shareBtn != null && shareBtn.getVisibility() == View.GONE){

            if (cutCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cutCloud
                        .getLayoutParams();
                lp.rightMargin -= shareBtn.getWidth();
                cutCloud.setLayoutParams(lp);
            }

            if (bookmarkSetCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bookmarkSetCloud
                        .getLayoutParams();
                lp.rightMargin -= shareBtn.getWidth();
                bookmarkSetCloud.setLayoutParams(lp);
            }

            if (bookmarkUnsetCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bookmarkUnsetCloud
                        .getLayoutParams();
                lp.rightMargin -= shareBtn.getWidth();
                bookmarkUnsetCloud.setLayoutParams(lp);
            }

            if(titleView != null){
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                        titleView.getLayoutParams();
                // The title and search cloud are only shifted when their margin is at least the
                // button width, so they never get a negative margin; the cut and bookmark clouds
                // above are shifted unconditionally.
                if(lp.rightMargin >= shareBtn.getWidth()){
                    lp.rightMargin -= shareBtn.getWidth();
                }
                titleView.setLayoutParams(lp);
            }

            if(searchCloud != null){
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                        searchCloud.getLayoutParams();
                if(lp.rightMargin >= shareBtn.getWidth()){
                    lp.rightMargin -= shareBtn.getWidth();
                }
                searchCloud.setLayoutParams(lp);
            }

        }

        // Same margin shift for a removed bookmark button; the bookmark clouds themselves are not
        // touched here.
        if(bookmarkBtn != null && bookmarkBtn.getVisibility() == View.GONE){

            if (cutCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cutCloud
                        .getLayoutParams();
                lp.rightMargin -= bookmarkBtn.getWidth();
                cutCloud.setLayoutParams(lp);
            }

            if(titleView != null){
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                        titleView.getLayoutParams();
                if(lp.rightMargin >= bookmarkBtn.getWidth()){
                    lp.rightMargin -= bookmarkBtn.getWidth();
                }
                titleView.setLayoutParams(lp);
            }

            if(searchCloud != null){
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                        searchCloud.getLayoutParams();
                if(lp.rightMargin >= bookmarkBtn.getWidth()){
                    lp.rightMargin -= bookmarkBtn.getWidth();
                }
                searchCloud.setLayoutParams(lp);
            }
        }

        // Same shift for a removed search button; only the cut cloud and title are adjusted.
        if(searchOptionBtn != null && searchOptionBtn.getVisibility() == View.GONE){

            if (cutCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cutCloud
                        .getLayoutParams();
                lp.rightMargin -= searchOptionBtn.getWidth();
                cutCloud.setLayoutParams(lp);
            }

            if(titleView != null){
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                        titleView.getLayoutParams();
                if(lp.rightMargin >= searchOptionBtn.getWidth()){
                    lp.rightMargin -= searchOptionBtn.getWidth();
                }
                titleView.setLayoutParams(lp);
            }

        }

        return overlayContainer;
    }

    /**
     * Compared against PdfPage.getIndex(), so selectedPages must hold raw indexes, not logical or
     * printed page numbers.
     */
    protected boolean isCurrentPage(PdfPage page) {
        // A page is current when its raw index equals the first selected page or, for a spread,
        // the second.
        if (selectedPages == null)
            return false;
        else if (selectedPages[0] == page.getIndex()) {
            return true;
        }
        else if ((selectedPages.length > 1) && (selectedPages[1] == page.getIndex())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Answers the grid activity launched with request code 8922 in onClick. The result code holds
     * the chosen index plus one: 5 gives index 4. RESULT_CANCELED (0) is skipped, and RESULT_OK
     * (-1) yields -2, which the pageNo check rejects.
     */
    public boolean onPageSelectResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 8922) && (resultCode != Activity.RESULT_CANCELED)) {
            // the result code carries the page index plus one
            int pageNo = resultCode - 1;
            if (pageNo >= 0) {
                // user has selected page
                openPage(pageNo, false);
                return true;
            }
        }
        return false;
    }

    /**
     * A missing container counts as hidden, so getCount then reports no thumbnails.
     */
    public boolean isOverlayVisible() {
    	if (overlayContainer == null)
    		return false;
    	else
    		return (overlayContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Toggles the overlay views (top and bottom)
     * This can be launched by the options in reader activity. This needs to hide even the dialogs
     * opened with overlay (bookmark and share custom views).
     */
    public void toggleOverlay() {

        if(overlayEnabled)
        {

            // If a cloud is open, clicking overlayOuter closes only the clouds; otherwise the
            // whole overlay is hidden. This path never makes the overlay visible; showPages does
            // that.
            if (overlayOuter != null && overlayOuter.getVisibility() == View.VISIBLE)
            {
                overlayOuter.performClick();
            } else {
                hideOverlay();
            }
        }
    }

    /**
     * This hides all, including the dialogs
     */
    public void hideOverlay() {
        // overlayContainer is used without a null check here, unlike in isOverlayVisible.
        if(overlayEnabled)
    	{
            overlayContainer.setVisibility(View.INVISIBLE);
            onOverlayHidden();
        }
    }

    /**
     * Notify after the overlays are hidden
     */
    protected void onOverlayHidden() {}

    /**
     * Closes any open cloud but leaves the top and bottom bars visible.
     */
    public void dismissOverlay() {
        if (overlayOuter != null && overlayOuter.getVisibility() == View.VISIBLE) {
            overlayOuter.performClick();
        }
    }

    /**
     * Reporting zero while hidden keeps the list from binding thumbnails and requesting renders
     * that would not be seen.
     */
    @Override
    public int getCount() {
        if (!isOverlayVisible())
            return 0;
        else
            return pages.length;
    }

    /**
     * No item objects or ids are provided; onItemClick works from the position alone.
     */
    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Views are recycled through a ThumbHolder stored as the tag, so binding must reset every
     * visual state a previous page might have left behind.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pdf_page_thumb_item, parent, false);
            convertView.setTag(newHolder(convertView));
        }
        // bind the data to the view holder
        ((ThumbHolder) convertView.getTag()).bind(pages[pos], pos);
        return convertView;
    }

    /**
     * Override this to specify whether a specific page is bookmarked
     */
    protected boolean isPageBookmarked(PdfPage page) {
        return getActivity().isBookmarked(page);
    }

    protected boolean arePagesBookmarked(int[] range) {
        return getActivity().areAllBookmarked(range);
    }

    /**
     * This needs to know about the page the data represents in order to determine if it is
     * bookmarked or not.
     */
    protected class ThumbHolder implements PageRenderListener {
        /**
         * The page last bound; onPageRendered compares against it so that a render finishing for a
         * page this recycled view no longer shows is ignored.
         */
        protected PdfPage page;
        protected TextView pageNoView;
        protected ImageView singlePageImage;
        protected ImageView doublePageImage;
        protected View bookmarkIcon;
        protected View currMarkLayout;

        public ThumbHolder(View parent) {
            pageNoView = parent.findViewById(R.id.pdfOThumbPageNoTextView);
            singlePageImage = parent.findViewById(R.id.pdfOThumbSinglePageImage);
            doublePageImage = parent.findViewById(R.id.pdfOThumbDoublePageImage);
            bookmarkIcon = parent.findViewById(R.id.pdfOThumbBookmark);
            currMarkLayout = parent.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }

        /**
         * Every branch sets the bookmark icon, current-page mark, label and image explicitly,
         * because the holder may still show a previous page.
         */
        public void bind(PdfPage page, int pos) {
            this.page = page;

            // set bookmarking
            if (isPageBookmarked(page)) {
                bookmarkIcon.setVisibility(View.VISIBLE);
            } else {
                bookmarkIcon.setVisibility(View.INVISIBLE);
            }

            // apply current page marking
            if (isCurrentPage(page))
                currMarkLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            else
                currMarkLayout.setBackgroundColor(Color.TRANSPARENT);

            pageNoView.setText(pageLabel(page.getPageNumbers()));

            // display image
            if (page.isSinglePage()) {
                doublePageImage.setVisibility(View.GONE);
                singlePageImage.setVisibility(View.VISIBLE);

                // set up page rendering
                final PageRenderer.RenderResult result = getActivity().getPageRenderer().getThumbnail(pos, this);
                // The renderer may return no result or no bitmap yet; the image is then cleared
                // rather than showing an old page's bitmap, and this holder, passed as listener,
                // gets the image later through onPageRendered.
                if ((result == null) || (result.getBitmap() == null)) {
                    singlePageImage.setImageBitmap(null);
                } else {
                    singlePageImage.setImageBitmap(result.getBitmap());
                }
            } else {
                // For a spread the single image is made INVISIBLE, not GONE, so it keeps its
                // layout space while the double image shows.
                doublePageImage.setVisibility(View.VISIBLE);

                // set up page rendering
                final PageRenderer.RenderResult result = getActivity().getPageRenderer().getThumbnail(pos, this);
                if ((result == null) || (result.getBitmap() == null)) {
                    doublePageImage.setImageBitmap(null);
                } else {
                    doublePageImage.setImageBitmap(result.getBitmap());
                }
                singlePageImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageRendered(final PageRenderer.RenderResult result, boolean scaled) {
            // The page check runs at callback time, before posting, because the holder may be
            // rebound by then; updating the views is then posted to the main looper, since views
            // may only be touched on the UI thread.
            if ((page.getIndex() == result.getPageIndex()) && (result.getBitmap() != null)) {
                if (page.isSinglePage()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            singlePageImage.setImageBitmap(result.getBitmap());
                            singlePageImage.postInvalidate();
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            doublePageImage.setImageBitmap(result.getBitmap());
                            doublePageImage.postInvalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Branches are matched by view identity against the stored fields, so a null field simply
     * never matches. Opening a cloud also shows overlayOuter, and every action inside a cloud
     * hides both again.
     */
    @Override
    public void onClick(View v) {
        if (v == bookmarkBtn) {
            overlayOuter.setVisibility(View.VISIBLE);

            // The unset cloud is offered only when every selected page is already bookmarked; a
            // spread with one bookmarked page offers to set.
            if (arePagesBookmarked(selectedPages)) {
                bookmarkUnsetCloud.setVisibility(View.VISIBLE);
            } else {
                bookmarkSetCloud.setVisibility(View.VISIBLE);
            }
        } else if (v == setBookmarkBtn) {
            overlayOuter.setVisibility(View.GONE);
            bookmarkSetCloud.setVisibility(View.GONE);

            // Do the bookmarking
            bookmarkPages(selectedPages);
        } else if (v == unsetBookmarkBtn) {
            overlayOuter.setVisibility(View.GONE);
            bookmarkUnsetCloud.setVisibility(View.GONE);

            // Do the unbookmarking
            unbookmarkPages(selectedPages);
        } else if (v == thumbGridBtn) {
            // Request code 8922 must match the check in onPageSelectResult, which turns the grid's
            // result into openPage.
            Intent intent = new Intent(getActivity(), PdfSettings.getInstance().getThumbGridActivityClass());

            getActivity().startActivityForResult(intent, 8922);
            getActivity().overridePendingTransition(R.anim.slide_in, 0);
        } else if (v == shareBtn) {
            overlayOuter.setVisibility(View.VISIBLE);
            shareCloud.setVisibility(View.VISIBLE);
        } else if (v == sharePageByEmailBtn) {
            overlayOuter.setVisibility(View.GONE);
            shareCloud.setVisibility(View.GONE);

            // One JPEG is written per selected page in the app's external cache directory, named
            // through a format that receives the page's raw index.
            final File sharePath = App.get().getExternalCacheDir();
            final int pageCt = selectedPages.length;
            final File[] files = new File[pageCt];
            for (int t = 0; t < pageCt; t++) {
                files[t] = new File(sharePath, String.format(activity.getString(StringResources.pdf_share_document_name), selectedPages[t]));
            }

            final ShareTask task = newShareTask(files, selectedPages);

            // The progress dialog is shown with the task before any export starts, so the task is
            // in place for cancellation before the first onPageSaved arrives.
            activity.showProgressDialog(StringResources.pdf_generating_page_to_share, task);

            for (int t = 0; t < pageCt; t++) {
                final PdfPage page = PdfReaderActivity.getInstance().getCurrentDocument().getPage(selectedPages[t]);
                // Each export chooses its width from whether that page is single, uses the shared
                // height and JPEG quality 85, and reports to the task, whose pendingCount starts
                // at the file count.
                activity.getPageRenderer().exportPage(selectedPages[t], (page.isSinglePage() ? shareWidthPx : shareDoubleWidthPx), shareHeightPx, files[t], Bitmap.CompressFormat.JPEG, 85, task);
            }
        }else if (v == cutOptionBtn) {
        	overlayOuter.setVisibility(View.VISIBLE);
        	cutCloud.setVisibility(View.VISIBLE);

        } else if (v == rectCutBtn) {
        	// The overlay is only hidden when the activity reports that the cut mode actually
        	// started.
        	overlayOuter.setVisibility(View.GONE);
            cutCloud.setVisibility(View.GONE);
            // Do the recangular cut
            if(activity.startRectCut() && overlayEnabled) hideOverlay();
        } else if (v == freeCutBtn) {
        	overlayOuter.setVisibility(View.GONE);
            cutCloud.setVisibility(View.GONE);
            // Do the Free cut
            if(activity.startFreeCut() && overlayEnabled) hideOverlay();
        } else if(v == searchOptionBtn) {
            if(overlayOuter != null){
                overlayOuter.setVisibility(View.VISIBLE);
            }
            // The keyboard is shown unless the query is already long enough and the layout already
            // has results, in which case those results stay visible without the keyboard covering
            // them.
            searchCloud.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
            final Editable text = searchEdit.getText();
            if(text.length() >= activity.getPageLayout().getMinQueryLength() &&
                    activity.getPageLayout().getCount() != 0){
            }
            else{
                inputManager.showSoftInput(searchEdit, 0);
            }
        } else if(v == overlayOuter) {
            // Common close path for all clouds: hides each one that exists, hides the keyboard and
            // clears any search results when the search field was set up.
            overlayOuter.setVisibility(View.GONE);
            if(bookmarkSetCloud != null) bookmarkSetCloud.setVisibility(View.GONE);
            if(bookmarkUnsetCloud != null) bookmarkUnsetCloud.setVisibility(View.GONE);
            if(shareCloud != null) shareCloud.setVisibility(View.GONE);
            if(cutCloud != null) cutCloud.setVisibility(View.GONE);
            if(searchCloud != null) searchCloud.setVisibility(View.GONE);
            if(searchEdit != null){
                inputManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
                activity.getPageLayout().clearSearch();
            }
        }
    }

    /**
     * Opens the specified page in the reader
     */
    protected boolean openPage(int pageNo, boolean animated) {

        // pageNo is an index into pages, as from list positions or the grid result; out-of-range
        // values return false without navigating, and valid ones go to that page's logical index.
        if (pageNo >= 0 && pageNo < pages.length) {
            return PdfReaderActivity.getInstance().goToLogicalPage(pages[pageNo].getLogicalIndex(), animated);
        } else
            return false;
    }

    /**
     * Bookmarks the single page or a double page
     */
    protected void bookmarkPages(int[] pages) {
    	// Setting and clearing go through addToPinboard and deleteBookmarks on the activity;
    	// subclasses can override either.
    	getActivity().addToPinboard(pages);
    }

    protected void unbookmarkPages(int[] pages) {
    	getActivity().deleteBookmarks(pages);
    }

    /**
     * Do the actual sharing task, handles the initialization
     */
    public class ShareTask implements Runnable, DialogInterface.OnCancelListener, ExportListener {
        int[] pageNumbers;
        File[] files;
        /**
         * Counts exports still outstanding; the share starts when it reaches zero.
         */
        int pendingCount;
        boolean cancelled = false;

        public ShareTask(File[] files, int[] pageNumbers) {
            this.files = files;
            pendingCount = files.length;
            this.pageNumbers = pageNumbers;
        }

        @Override
        public void onPageSaved(File dst, int pageIndex, int pageCount) {
            // After cancellation each late file is marked for deletion and the count is not
            // lowered, so the share never starts.
            if (cancelled) {
                dst.deleteOnExit();
            } else {
                pendingCount--;
                // page is ready to share
                if (pendingCount == 0) {
                    // share the page
                    activity.runOnUiThread(this);
                }
            }
        }

        /**
         * Fills the subject format with the app name and the joined numbers from joinPages.
         */
        protected String buildSubject(int[] pageNums) {
            return String.format(activity.getString(StringResources.pdf_share_page_email_subject), activity.getString(StringResources.app_name), joinPages(pageNums));
        }

        /**
         * override to provide the body of the text to share out
         */
        protected String buildBody(int[] pageNums) {
            // A null body means no EXTRA_TEXT is added in run.
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // do not post this onto the thread
            cancelled = true;
        }

        @Override
        public void run() {
            // Runs on the UI thread via runOnUiThread. The dialog is hidden first, so it also
            // closes when the task was cancelled.
            activity.hideProgressDialog();
            try {
                if (!cancelled) {
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(pageNumbers));
                    final String body = buildBody(pageNumbers);
                    if (body != null)
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

                    ArrayList<Uri> resourcesUri = new ArrayList<Uri>();
                    for (int i = 0; i < files.length; i++) {
                        // Below Android N plain file URIs are sent; from N on a FileProvider
                        // content URI is built, which needs a provider declared with the package
                        // name plus ".fileprovider" as its authority.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            resourcesUri.add(Uri.fromFile(files[i]));
                        } else {
                            resourcesUri.add(FileProvider.getUriForFile(
                                    getActivity().getApplicationContext(),
                                    getActivity().getPackageName() + ".fileprovider", files[i]));
                        }
                    }
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, resourcesUri);

                    // Without any app able to take the Intent, an alert is shown instead, unless
                    // the activity is already finishing.
                    try {
                        activity.startActivity(Intent.createChooser(intent, activity.getString(StringResources.share_mail_choose_app)));
                    } catch (ActivityNotFoundException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(StringResources.NoEmail);
                        builder.setPositiveButton(StringResources.OK, null);

                        AlertDialog dialog = builder.create();
                        if (!activity.isFinishing())
                            dialog.show();
                    }
                }

                // free the resources
                for (int i = 0; i < files.length; i++) {
                    // deleteOnExit only registers the files for deletion when the VM exits, so
                    // they are still present while the receiving app reads them.
                    files[i].deleteOnExit();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        openPage(position, false);
    }

    /**
     * Does nothing while the overlay is hidden, so the new pages are not stored then. Any
     * exception is swallowed, leaving the selection partly updated.
     */
    public void setSelectedPages(int[] rawPages) {
    	
    	try {
	    	if (isOverlayVisible() == false)
	    		return;
	    	
	        // store the pages
	        selectedPages = rawPages;
	        // The first raw index is then used directly as the thumbnail list position to scroll
	        // to.
	        notifyDataSetChanged();
	
	        // focus on the current page
	        if (thumbsList != null)
	        	thumbsList.scrollToItem(selectedPages[0]);
	
	        // Set the bookmark icon
	        if (bookmarkBtn != null) {
	            if (arePagesBookmarked(rawPages)) {
	                bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
	            } else {
	                bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
	            }
	        }
    	}
    	catch (Throwable t) {
    		// to ignore if there are null pointer expection
    	}
    }

    /**
     * Refresh grid view UI
     */
    protected void refreshSelection() {
        // Same refresh as setSelectedPages but without the visibility guard or exception catch;
        // selectedPages must be non-null here.
        notifyDataSetChanged();

        if (thumbsList!= null){
            thumbsList.scrollToItem(selectedPages[0]);
        }

        if (bookmarkBtn != null) {
            if (arePagesBookmarked(selectedPages)) {
                bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
            } else {
                bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
            }
        }
    }

    /**
     * sync selected pages with activity
     */
    public void syncSelectedPages() {
        // The comparison is by array reference, not content. Whenever the activity exists,
        // selectedPages ends up as the activity's array, which is then applied through
        // setSelectedPages.
        if (selectedPages == null && getActivity() != null) {
            selectedPages = getActivity().getRawPageIndexes();
        }
        else if(selectedPages != null && getActivity() != null && selectedPages != getActivity().getRawPageIndexes()){
            selectedPages = getActivity().getRawPageIndexes();
        }

        // refresh
        if(selectedPages != null){
            setSelectedPages(selectedPages);
        }
    }
    
    /**
     * A null argument is ignored. The container is made visible before refreshSelection so that
     * getCount reports all pages when notifyDataSetChanged runs.
     */
    public final void showPages(int[] page) {
    	if (page == null)
    		return;
    	if(overlayEnabled)
    	{
            selectedPages = page;
            overlayContainer.setVisibility(View.VISIBLE);
            refreshSelection();
        }
    }

    /** Shares files of the reader's current pages, with text (HTML, may be null) sent along. */
    protected ShareTask newShareTask(File[] files, final String text) {
        // Takes its page numbers from the activity's current pages rather than selectedPages, and
        // returns the given text as the HTML body; a null text sends no body.
        return new ShareTask(files, getActivity().getPageNumbers()) {
            @Override
            protected String buildBody(int[] pageNums) {
                return text;
            }
        };
    }
}
