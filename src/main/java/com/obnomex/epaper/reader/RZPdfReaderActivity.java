/*
 * Runs a newspaper-style PDF reader on top of BaseReaderActivity and adds its own page list,
 * overlay, search and intent handling. When the ad-personalisation preference is on, the page
 * lists get extra single advert pages, and every page is shown by an AdvertPageFragment that
 * receives the advert mapping from the intent. SideMenuController is the reader overlay: it links
 * the thumbnail strip, the left index drawer, the search cloud and the share, print, bookmark and
 * menu buttons, and it sends an analytics event for each button. SearchController is the page
 * layout manager behind the search cloud. Intent extras are read in readIntentExtras and written
 * back in putIntentExtras. A pending article id is opened from onPagerReady once the index is
 * ready.
 */
package com.obnomex.epaper.reader;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.advert.AdvertPageFragment;
import com.obnomex.epaper.gui.DialogFactory;
import com.obnomex.p4p.App;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfThumbAdapter;
import com.obnomex.pdf.engine.Document;
import com.obnomex.pdf.engine.PageContent;
import com.obnomex.pdf.engine.PageItem;
import com.obnomex.pdf.engine.PageRenderer;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.engine.search.PageLayoutBuilder;
import com.obnomex.pdf.engine.search.PageLayoutManager;
import com.obnomex.pdf.engine.search.SearchHit;
import com.obnomex.pdf.engine.search.SearchResult;
import com.obnomex.pdf.engine.search.SearchSource;
import com.obnomex.util.print.PrintHelper;

import common.util.permission.PermissionRequest;
import de.oblelia.epaper.R;

import java.io.File;
import java.util.List;

/**
 * Keeps the issue data taken from the intent, the drawer found in onPostCreate and the loading
 * view found in onViewCreated. Other methods read this state later: the overlay, lifecycle
 * callbacks and tracking all use it.
 */
public class RZPdfReaderActivity extends BaseReaderActivity
{

	/**
	 * Set from the PDF_IS_BEILAGE extra. While it is true, insertAdvertPages adds nothing,
	 * whatever the preference says.
	 */
	private boolean isBeilage;

	/**
	 * Added as the label of every button-click event and used in the screen names tracked from
	 * onPostCreate and onPageLoaded.
	 */
	private String trackingLabel;

	private String articleTrackingLabel;

	/**
	 * Returns null when the overlay the superclass created is not a SideMenuController. Every
	 * caller checks for null first, so the activity methods that use it do nothing in that case.
	 */
	private SideMenuController getSideMenu()
	{
		return getReaderOverlay() instanceof SideMenuController ? (SideMenuController) getReaderOverlay() : null;
	}

	// inserts a single advert page after every item that is followed by an advert page
	private void insertAdvertPages(List<PageItem> items)
    {
        // A supplement (isBeilage) never gets advert pages, even when the preference allows them.
        if(isBeilage())
            return;
	    List<Integer> advertPages = AdvertPageFragment.Companion.getPageIds();

        // The list grows inside the loop, so items.size() is read again on each pass. An inserted
        // item is visited on the next pass, and the number after its own page is then checked in
        // turn.
        for(int i = 0 ; i < items.size() ; i++)
        {
			int[] pages = items.get(i).getPages();
			// For a two-page spread the last page is at index 1, otherwise at index 0. The
			// candidate advert number is one past it. Example: an item with pages {2,3} gives
			// endPage 4; an item with pages {0} gives 1.
			int endPage = pages[pages.length == 2 ? 1 : 0] + 1;
			if(advertPages.contains(endPage))
				items.add(i + 1, new PageItem(i, new int[]{endPage}, endPage));
		}
    }

	@Override
	protected List<PageItem> buildPageItems(Document document)
	{
        // Advert pages go in after the base class has built the list. The preference is read with
        // a default of false, so when it is absent no adverts are added.
        List<PageItem> items = super.buildPageItems(document);

        if(App.getPrefs().getBoolean("ad_personalization_allowed_key", false))
            insertAdvertPages(items);

		return items;
	}

    @Override
    protected List<PageItem> buildSinglePageItems(Document document)
    {
        // Single-page mode runs the same advert insertion on its own list, so both layouts get the
        // same advert numbers.
        List<PageItem> items = super.buildSinglePageItems(document);

        if(App.getPrefs().getBoolean("ad_personalization_allowed_key", false))
            insertAdvertPages(items);

        return items;
    }

    @Override
	protected PageContent createPageFragment(int idx, PageItem item)
	{
		// Every page item, advert or not, becomes an AdvertPageFragment. The fragment gets only
		// the index and the advert mapping string from the extra_advert_mapping intent extra.
		Bundle args = new Bundle();
		args.putInt(PageContent.ARG_INDEX, idx);
		args.putString("pageAdvertMapping", advertMapping);

		AdvertPageFragment fragment = new AdvertPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public boolean isBeilage()
	{
		return isBeilage;
	}

	/**
	 * Is the reader overlay created by createReaderOverlay. It is also a drawer listener and a
	 * layout-change listener on the thumbnail strip, so it can keep the button states and the
	 * slide animation in step with the drawer and with the strip height.
	 */
	private class SideMenuController extends PdfThumbAdapter implements DrawerLayout.DrawerListener, View.OnLayoutChangeListener
	{
        private RecyclerView thumbsRecycler;

		private View menuButton;

        private View thumbsButton;

        private ThumbAdapter thumbAdapter;

        private View printButton;

        private View shareButton;



        /**
         * Holds the translation the current LayoutTransition was built for. It starts at -1, so
         * the first call always builds one.
         */
        private int lastTranslation = -1;

        /**
         * Builds the slide-and-fade animation for the overlay container. Views that appear move
         * from -off to 0 while fading in, and views that disappear do the reverse, each over 300
         * ms. Example: a strip parent 240 px high gives off = -240, so the overlay slides down
         * from -240 px.
         */
        protected void updateOverlayTransition()
        {
            int off = -((View) thumbsRecycler.getParent()).getMeasuredHeight();
            // The transition is rebuilt only when the measured height has changed. This keeps the
            // frequent onLayoutChange and onResume calls cheap.
            if(lastTranslation != off)
            {
                PropertyValuesHolder inSlide = PropertyValuesHolder.ofFloat("translationY", off, 0.0F);
                PropertyValuesHolder inAlpha = PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F);
                Animator inAnim = ObjectAnimator.ofPropertyValuesHolder((Object) null, inSlide, inAlpha);
                inAnim.setDuration(300);

                PropertyValuesHolder outSlide = PropertyValuesHolder.ofFloat("translationY", 0.0F, off);
                PropertyValuesHolder outAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.0F);
                Animator outAnim = ObjectAnimator.ofPropertyValuesHolder((Object) null, outSlide, outAlpha);
                outAnim.setDuration(300);

                LayoutTransition transition = new LayoutTransition();
                transition.setAnimator(LayoutTransition.APPEARING, inAnim);
                transition.setAnimator(LayoutTransition.DISAPPEARING, outAnim);

                // The transition is put on the parent of pdfReaderOverlayViewContainer, because
                // LayoutTransition animates the children of the group that owns it.
                ViewGroup container = (ViewGroup) RZPdfReaderActivity.this.findViewById(R.id.pdfReaderOverlayViewContainer).getParent();
                container.setLayoutTransition(transition);

                lastTranslation = off;
            }
        }

		@Override
		protected View initOverlayViews()
		{
			// The base overlay views must exist first. After that, this method looks up the
			// app-specific buttons and makes this controller their click listener, so onClick
			// below sees every one of them.
			View res = super.initOverlayViews();

            thumbsRecycler = RZPdfReaderActivity.this.findViewById(R.id.pdf_thumbsRecyclerView);
			thumbsRecycler.setAdapter((thumbAdapter = new ThumbAdapter()));

			menuButton = RZPdfReaderActivity.this.findViewById(R.id.pdf_menuButton);
			menuButton.setOnClickListener(this);

			thumbsButton = RZPdfReaderActivity.this.findViewById(R.id.pdf_thumbsButton);
			thumbsButton.setOnClickListener(this);

			shareButton = RZPdfReaderActivity.this.findViewById(R.id.pdf_shareButton);
			shareButton.setOnClickListener(this);

			printButton = RZPdfReaderActivity.this.findViewById(R.id.pdf_printButton);
			printButton.setOnClickListener(this);
			// Print stays disabled on devices where PrintHelper reports no printing support.
			printButton.setEnabled(PrintHelper.isAvailable());

            // With no bookmark manager, the bookmark button is shown inactive and disabled.
            // Otherwise its activated state reflects whether the current pages are bookmarked.
            if(bookmarkBtn != null)
            {
                if(getActivity().getBookmarkManager() == null)
                {
                    bookmarkBtn.setActivated(false);
                    bookmarkBtn.setEnabled(false);
                }
                else
                {
                    bookmarkBtn.setActivated(arePagesBookmarked(RZPdfReaderActivity.this.getCurrentPages()));
                    bookmarkBtn.setEnabled(true);
                }
            }

			// The drawer can only be swiped open while the menu button is visible, and
			// onPagerReady shows that button only when the index has article bookmarks. The lock
			// follows the visibility at the time this runs; onPagerReady sets it again.
			if(drawerLayout != null)
			{
				if (menuButton.getVisibility() == View.VISIBLE)
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
				else
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);

				drawerLayout.addDrawerListener(this);
			}

			// Called once here, with whatever height is measured now. The layout listener added
			// below updates it once the strip has real dimensions.
			updateOverlayTransition();

			if(searchCloud != null)
				searchCloud.setOnClickListener(this);

			thumbsRecycler.addOnLayoutChangeListener(this);

            // Only a SearchController knows the hit-count, clear and progress views. It is bound
            // again to the search cloud that is present now.
            if(RZPdfReaderActivity.this.getPageLayout() instanceof SearchController)
                ((SearchController) RZPdfReaderActivity.this.getPageLayout()).bindViews(getActivity().findViewById(R.id.pdfSearchCloud));

			return res;
		}

		@Override
		public void onDrawerStateChanged(int newState)
		{
			// As soon as the user starts dragging the drawer, the thumbnail overlay and the search
			// cloud are closed, so neither stays over the opening index.
			if(newState == DrawerLayout.STATE_DRAGGING)
			{
				if(isOverlayVisible())
					RZPdfReaderActivity.this.hideOverlay();

				if(isSearchVisible())
					hideSearch();
			}
		}

		public boolean isSearchVisible()
		{
			return searchCloud != null && searchCloud.getVisibility() == View.VISIBLE;
		}

		private void showSearch()
		{
			// Does nothing when the cloud is missing or already visible, so repeated calls do not
			// pull the focus or the keyboard again.
			if(searchCloud != null && searchCloud.getVisibility() != View.VISIBLE)
			{
				if(searchOptionBtn != null)
					searchOptionBtn.setActivated(true);

				searchCloud.setVisibility(View.VISIBLE);

				searchEdit.requestFocus();

				// The soft keyboard is opened only when the current query is too short to search
				// or there are no results yet. With results on screen, the keyboard stays closed
				// and the list stays uncovered.
				if(searchEdit.getText().length() < RZPdfReaderActivity.this.getPageLayout().getMinQueryLength()
						|| RZPdfReaderActivity.this.getPageLayout().getCount() == 0)
					inputManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);

				// Refreshes the shared static page layout, so any result list it holds is redrawn
				// now that the cloud is shown.
				PdfReaderActivity.pageLayout.notifyDataSetChanged();
			}
		}

		private void hideSearch()
		{
			// Mirrors showSearch. It hides the keyboard and clears the search in the page layout,
			// so the next open starts with no highlighted results.
			if(searchCloud != null && searchCloud.getVisibility() == View.VISIBLE)
			{
				if(searchOptionBtn != null)
					searchOptionBtn.setActivated(false);
				searchCloud.setVisibility(View.GONE);
				inputManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
				RZPdfReaderActivity.this.getPageLayout().clearSearch();
			}
		}


		@Override
		public void dismissOverlay()
		{
			// Dismissing the overlay also closes search, so the two panels never stay apart.
			super.dismissOverlay();

			hideSearch();
		}

		@Override
		protected void onOverlayHidden()
		{
			thumbsButton.setActivated(false);
		}

		@Override
		protected void refreshSelection()
		{
			notifyDataSetChanged();
			// Scrolls the strip so the first selected page is in view. selectedPages must hold at
			// least one entry.
			thumbsRecycler.scrollToPosition(selectedPages[0]);
			thumbsButton.setActivated(true);
		}

		/**
		 * closeDrawer and openDrawer animate the drawer and set the menu button's activated state.
		 * openDrawer also closes the overlay and the search cloud.
		 */
		public void closeDrawer()
		{
			if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT))
			{
				drawerLayout.closeDrawer(Gravity.LEFT, true);
				menuButton.setActivated(false);
			}
		}

		public void openDrawer()
		{
			if(drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT))
			{
				drawerLayout.openDrawer(Gravity.LEFT, true);
				menuButton.setActivated(true);

				if(isOverlayVisible())
					RZPdfReaderActivity.this.hideOverlay();

				if(isSearchVisible())
					hideSearch();
			}
		}

		public boolean isDrawerOpen()
		{
			return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
		}

        @Override
        public void setSelectedPages(int[] pages)
        {
            // selectedPages is set first. Any throwable from the refresh, the scroll or the
            // bookmark check after it is swallowed, so the selection is kept even if the views are
            // not updated.
            try
            {
                selectedPages = pages;
                if (isOverlayVisible())
                {
                    notifyDataSetChanged();
                    thumbsRecycler.smoothScrollToPosition(selectedPages[0]);
                }

				if(bookmarkBtn != null)
					bookmarkBtn.setActivated(arePagesBookmarked(RZPdfReaderActivity.this.getCurrentPages()));
            }
            catch (Throwable e)
            {
            }
        }

        @Override
        public String pageLabel(int[] pages)
        {
            // A single page numbered 0 or 1 gets the first-page string. Any other single page
            // number is formatted with singlePageFormat, for example {7} gives the format filled
            // with 7. Any other array length uses pages[0] and pages[1], so it needs at least two
            // entries.
            if (pages.length == 1)
            {
                if(pages[0] <= 1)
                    return RZPdfReaderActivity.this.getString(R.string.pdf_firstPage);

                return String.format(singlePageFormat, pages[0]);
            }
            else
            {
                return String.format(doublePageFormat, pages[0], pages[1]);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
		{

		}

		@Override
		public void onDrawerOpened(View drawerView)
		{
			// Opening the drawer by any route, including a swipe, activates the menu button and
			// closes the thumbnail overlay.
			menuButton.setActivated(true);
			RZPdfReaderActivity.this.hideOverlay();
		}

		@Override
		public void onDrawerClosed(View drawerView)
		{
			menuButton.setActivated(false);
		}

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateOverlayTransition();
        }

        @Override
        public void notifyDataSetChanged()
        {
			super.notifyDataSetChanged();
            thumbAdapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v)
        {
            // The clicked view is matched by identity against the stored buttons. Each branch
            // closes the panels that would clash with its action and then sends a buttonClick
            // analytics event with the tracking label.
            if (v == thumbsButton)
            {
                if (isOverlayVisible())
                    RZPdfReaderActivity.this.hideOverlay();
                else
                    RZPdfReaderActivity.this.showOverlay();

                if (isSearchVisible())
                    hideSearch();

                if (isDrawerOpen())
                    closeDrawer();

                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", "Seitenvorschau", trackingLabel);
            }
            else if (v == bookmarkBtn)
            {
                // Toggles the bookmark for every current page. A confirmation dialog appears only
                // when pages are added, not when they are removed.
                if (arePagesBookmarked(RZPdfReaderActivity.this.getCurrentPages()))
                {
                    unbookmarkPages(RZPdfReaderActivity.this.getCurrentPages());
                }
                else
                {
                    bookmarkPages(RZPdfReaderActivity.this.getCurrentPages());

                    BaseApp.getInstance().getDialogFactory().newDialog(RZPdfReaderActivity.this.getString(R.string.pdf_bookmark_added))
                            .setPositiveButton(RZPdfReaderActivity.this.getString(R.string.ok), null)
                            .show(RZPdfReaderActivity.this);
                }

                if(bookmarkBtn != null)
                    bookmarkBtn.setActivated(arePagesBookmarked(RZPdfReaderActivity.this.getCurrentPages()));

                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", "Speichern auf Merkliste", trackingLabel);
            }
            else if (v == shareButton)
            {
                if (isSearchVisible())
                    hideSearch();

                if (isOverlayVisible())
                    RZPdfReaderActivity.this.hideOverlay();

                if (isDrawerOpen())
                    closeDrawer();

                new SharePopup(getActivity()).show(shareButton);
                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", "Teilen", trackingLabel);
            }
            else if (v == menuButton)
            {
                // The menu button toggles the drawer directly. onDrawerOpened still closes the
                // thumbnail overlay once the drawer has opened.
                if (drawerLayout != null)
                {
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                    {
                        drawerLayout.closeDrawer(Gravity.LEFT, true);
                        menuButton.setActivated(false);
                    }
                    else
                    {
                        drawerLayout.openDrawer(Gravity.LEFT, true);
                        menuButton.setActivated(true);
                    }
                }

                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", "Index", trackingLabel);
            }
            else if (v == printButton)
            {
                try
                {
                    // The print width is the single-page share width, unless exactly one page
                    // index is current and that page is a double page. Example: current pages {6}
                    // where page 6 is a double page gives shareDoubleWidthPx.
                    int width = this.shareWidthPx;
                    int[] pages = RZPdfReaderActivity.this.getCurrentPages();
                    if (pages.length == 1 && RZPdfReaderActivity.this.getCurrentDocument().getPage(pages[0]).isDoublePage())
                        width = this.shareDoubleWidthPx;
                    // Any failure starting the print is logged and closes the progress dialog
                    // the job may have opened; the tracking event below is still sent.
                    new PrintJob(pages, width, this.shareHeightPx);
                } catch (Throwable e)
                {
                    e.printStackTrace();
                    RZPdfReaderActivity.this.hideProgressDialog();
                }
                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", "Print", trackingLabel);
            }
            else if (v == searchOptionBtn || v == searchCloud)
            {
                if (isSearchVisible())
                    hideSearch();
                else
                    showSearch();

                if (isOverlayVisible())
                    RZPdfReaderActivity.this.hideOverlay();

                if (isDrawerOpen())
                    closeDrawer();

                BaseApp.getInstance().getAnalyticsTracker().trackEvent("buttonClick", "Zeitung", "Suchen", trackingLabel);
            }
            else
            {
                super.onClick(v);
            }
        }

        /**
         * A popup anchored to the share button that offers full-page sharing and freehand or
         * rectangle cut-outs. The anchor stays activated while the popup is open.
         */
        class SharePopup implements View.OnClickListener
        {
            protected View popupView;

            protected PopupWindow popup;

            protected View fullPageButton;

            protected View freeHandButton;

            protected View rectButton;

            public SharePopup(Context context)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                this.popupView = inflater.inflate(R.layout.pdf_share_popup, null);
                this.fullPageButton = popupView.findViewById(R.id.pdfShare_fullPageButton);
                this.fullPageButton.setOnClickListener(this);
                this.freeHandButton = popupView.findViewById(R.id.pdfShare_freeHandCutButton);
                this.freeHandButton.setOnClickListener(this);
                this.rectButton = this.popupView.findViewById(R.id.pdfShare_rectCutButton);
                this.rectButton.setOnClickListener(this);
                // Full-page sharing is available only when the activity reports page sharing as
                // enabled. The cut-out buttons stay enabled.
                this.fullPageButton.setEnabled(RZPdfReaderActivity.this.isPageShareEnabled());
            }

            protected void dismissPopup()
            {
                popup.dismiss();
            }

            public View getPopupView()
            {
                return popupView;
            }

            /**
             * The popup is sized from the share_popup_width and popup margin dimensions and
             * dropped below the anchor, centred horizontally.
             */
            public void show(final View anchor)
            {
                final DialogFactory.PopupBuilder builder = BaseApp.getInstance().getDialogFactory().newPopup(getPopupView(),
                        RZPdfReaderActivity.this.getResources().getDimensionPixelSize(R.dimen.share_popup_width), 0,
                        RZPdfReaderActivity.this.getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical),
                        RZPdfReaderActivity.this.getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal));
                this.popup = builder.createPopup(getActivity(), anchor);
                // Tapping the popup background also closes it. Both this path and the dismiss
                // listener clear the anchor's activated state, so the button is reset however the
                // popup closes.
                this.popupView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismissPopup();
                        anchor.setActivated(false);
                    }
                });
                this.popup.setOnDismissListener(new PopupWindow.OnDismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        anchor.setActivated(false);
                    }
                });
                builder.showAsDropDown(getActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                anchor.setActivated(true);
            }

            @Override
            public void onClick(final View v)
            {
                if (v == this.fullPageButton)
                {
                    // The export runs only after the write-storage permission is granted. The
                    // popup itself is closed right after the request, through the dismissPopup
                    // call at the end.
                    PermissionRequest.getInstance().withPermission(PermissionRequest.WRITE_STORAGE).onGranted(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            File publicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            // One target file per current page, in the public Pictures folder,
                            // named by formatting pdf_share_document_name with that page's index.
                            // Example: current pages {4,5} give two files built from 4 and 5.
                            File[] targets = new File[RZPdfReaderActivity.this.getCurrentPages().length];
                            for (int i = 0; i < targets.length; ++i)
                                targets[i] = new File(publicFolder, String.format(RZPdfReaderActivity.this.getString(R.string.pdf_share_document_name),
                                        RZPdfReaderActivity.this.getCurrentPages()[i]));
                            // One ShareTask collects every exported file and is passed to the
                            // progress dialog, so that dialog covers the whole multi-page export.
                            ShareTask task = newShareTask(targets, RZPdfReaderActivity.this.getShareText());
                            RZPdfReaderActivity.this.showProgressDialog(R.string.pdf_generating_page_to_share, task);
                            for (int i = 0; i < targets.length; ++i)
                            {
                                Document doc = PdfReaderActivity.getInstance().getCurrentDocument();
                                PdfPage pdfPage = doc.getPage(RZPdfReaderActivity.this.getCurrentPages()[i]);
                                // Each page is written as a JPEG at quality 85. A single page uses
                                // the share width and a spread uses the double width, at the same
                                // height.
                                RZPdfReaderActivity.this.getPageRenderer().exportPage(RZPdfReaderActivity.this.getCurrentPages()[i],
                                        pdfPage.isSinglePage() ? shareWidthPx : shareDoubleWidthPx, shareHeightPx, targets[i],
                                        Bitmap.CompressFormat.JPEG, 85, task);
                            }
                        }
                    }).request(getActivity());
                }
                else if (v == this.freeHandButton)
                {
                    // If startFreeCut returns false (no page is shown to cut from) the method
                    // returns early and the popup stays open.
                    if (!RZPdfReaderActivity.this.startFreeCut())
                        return;
                    if (isOverlayVisible())
                        RZPdfReaderActivity.this.hideOverlay();

                    if (isDrawerOpen())
                        closeDrawer();

                    if (isSearchVisible())
                        hideSearch();
                }
                else if (v == this.rectButton)
                {
                    // If startRectCut returns false (no page is shown to cut from) the method
                    // returns early and the popup stays open.
                    if (!RZPdfReaderActivity.this.startRectCut())
                        return;
                    if (isOverlayVisible())
                        RZPdfReaderActivity.this.hideOverlay();

                    if (isDrawerOpen())
                        closeDrawer();

                    if (isSearchVisible())
                        hideSearch();
                }
                else
                {
                    // Clicks from any other view leave the popup open.
                    return;
                }
                dismissPopup();
            }
        }

        /**
         * Renders the given pages one after another and hands each bitmap to PrintHelper. Creating
         * the object starts the job, and it is also the cancel listener of the progress dialog it
         * opens.
         */
        class PrintJob implements PageRenderListener, Runnable, DialogInterface.OnCancelListener
        {
            int[] pages;

            int pageWidth;

            int pageHeight;

            Rect bounds;

            boolean cancelled = false;

            /**
             * Points at the page being rendered. It only moves forward, in onPageRendered.
             */
            int pageIndex = 0;

            String titlePrefix;

            public PrintJob(int[] pages, int pageWidth, int pageHeight)
            {
                this.pages = pages;
                this.pageWidth = pageWidth;
                this.pageHeight = pageHeight;
                // The dialog is shown before the first render, so a synchronous render below
                // already runs under it.
                RZPdfReaderActivity.this.showProgressDialog(R.string.printGeneratingPage, this);
                bounds = new Rect(0, 0, this.pageWidth, this.pageHeight);
                titlePrefix = RZPdfReaderActivity.this.getIssueTitle() + ": ";
                // pages must hold at least one entry; an empty array throws here, and the print
                // click handler catches it and closes the dialog.
                PageRenderer.RenderResult res = RZPdfReaderActivity.this.getPageRenderer()
                        .renderPage(this.pages[pageIndex], false, true, this.pageWidth, this.pageHeight, this);
                // When the renderer returns a ready bitmap at once, the callback is invoked
                // directly. Otherwise the renderer calls onPageRendered later with this job as
                // listener.
                if (res != null && res.getBitmap() != null)
                    onPageRendered(res, res.isScaled());
            }

            @Override
            public void onPageRendered(PageRenderer.RenderResult result, boolean scaled)
            {

                // After the dialog is cancelled, later results are ignored and no further pages
                // are requested.
                if (cancelled)
                    return;
                if (result.getBitmap() != null)
                {
                    // The print title is the issue title plus the 1-based page number. Example:
                    // page index 4 prints as the title followed by ": 5". A result without a
                    // bitmap is skipped, but the job still moves on.
                    PrintHelper.print(titlePrefix + (pages[pageIndex] + 1), result.getBitmap(), RZPdfReaderActivity.this, 1);
                }

                // Pre-increment moves to the next page before the bounds check. Example: pages
                // {2,3} render 2, then 3, and after the second callback pageIndex reaches 2 and
                // the job ends.
                if ((++pageIndex) < pages.length)
                {
                    PageRenderer.RenderResult res = RZPdfReaderActivity.this.getPageRenderer()
                            .renderPage(pages[pageIndex], false, true, pageWidth, pageHeight, this);
                    if (res != null && res.getBitmap() != null)
                        onPageRendered(res, res.isScaled());
                }
                else
                {
                    // The dialog is closed through run() on the UI thread, because the render
                    // callback is not assumed to arrive there.
                    RZPdfReaderActivity.this.runOnUiThread(this);
                }
            }

            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelled = true;
            }

            @Override
            public void run()
            {
                RZPdfReaderActivity.this.hideProgressDialog();
            }
        }

        /**
         * Shows the overlay's pages array in the thumbnail RecyclerView. Item ids come from each
         * page's index, and setHasStableIds lets the RecyclerView keep item views across
         * notifyDataSetChanged.
         */
        private class ThumbAdapter extends RecyclerView.Adapter<ThumbHolder>
        {
			public ThumbAdapter()
			{
				setHasStableIds(true);
			}

			@Override
            public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View view = LayoutInflater.from(getActivity()).inflate(viewType, parent, false);
                return new ThumbHolder(view);
            }

            @Override
            public void onBindViewHolder(ThumbHolder holder, int position)
            {
                holder.bind(pageAt(position), position);
            }

			@Override
			public int getItemCount()
			{
				return pages.length;
			}

			@Override
			public int getItemViewType(int position)
			{
				// The view type is the layout resource id itself, and onCreateViewHolder inflates
				// it directly.
				return R.layout.pdf_page_thumb_item;
			}

            PdfPage pageAt(int idx)
            {
                return pages[idx];
            }

			@Override
			public long getItemId(int position)
			{
				return pageAt(position).getIndex();
			}
		}

        /**
         * Binds one page thumbnail and requests its bitmap from the page renderer. A late render
         * is accepted only if the holder still shows that page.
         */
        private class ThumbHolder extends RecyclerView.ViewHolder implements PageRenderListener, View.OnClickListener
        {
            private TextView pageNumberText;

            private TextView ressortText;

            private ImageView singlePageImage;

            private ImageView doublePageImage;

            private View bookmarkIcon;

            private View currMarkLayout;

            private PdfPage page;

            ThumbHolder(View v)
            {
                super(v);
                pageNumberText = v.findViewById(R.id.pdfOThumbPageNoTextView);
                ressortText = v.findViewById(R.id.pdfOThumbRessortTextView);
                singlePageImage = v.findViewById(R.id.pdfOThumbSinglePageImage);
                singlePageImage.setOnClickListener(this);
                doublePageImage = v.findViewById(R.id.pdfOThumbDoublePageImage);
                doublePageImage.setOnClickListener(this);
                bookmarkIcon = v.findViewById(R.id.pdfOThumbBookmark);
                currMarkLayout = v.findViewById(R.id.pdfOThumbCurrMarkLayout);
                // The ressort line shows only when the menu button is visible at the moment the
                // holder is created. onPagerReady shows that button only when there are article
                // bookmarks.
                ressortText.setVisibility(menuButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }

            /**
             * Returns the page's ressort only where it starts a new section. It walks back to the
             * nearest earlier page with a non-null ressort and returns null if that one matches,
             * ignoring case. Example: page 3 "Sport", page 2 none, page 1 "Lokal" gives "Sport";
             * page 1 "sport" would give null. Page 0 always gives null.
             */
            private String resortLabel(int pageIdx)
            {
                if (pageIdx > 0)
                {
                    String currRessort = RZPdfReaderActivity.this.getResortForPage(pageIdx);
                    for (int i = pageIdx - 1; i >= 0; --i)
                    {
                        String lastRessort = RZPdfReaderActivity.this.getResortForPage(i);
                        if (lastRessort != null && lastRessort.equalsIgnoreCase(currRessort))
                            return null; // ressort did not change
                        else if (lastRessort != null && !lastRessort.equalsIgnoreCase(currRessort))
                            return currRessort; // ressort did change
                    }
                    return currRessort; // found no record, show
                }
                else
                    return null;
            }

            /**
             * Called again for recycled holders, so every view state is set on both branches. When
             * no thumbnail is ready, the image is cleared so the previous page's bitmap does not
             * remain.
             */
            void bind(final PdfPage page, int idx)
            {
                this.page = page;

                if (isPageBookmarked(page))
                    bookmarkIcon.setVisibility(View.VISIBLE);
                else
                    bookmarkIcon.setVisibility(View.INVISIBLE);

                // The current page gets the highlight colour. All other pages are set back to
                // transparent.
                if (isCurrentPage(page))
                    currMarkLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
                else
                    currMarkLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));

                pageNumberText.setText(pageLabel(page.getPageNumbers()));
                ressortText.setText(resortLabel(page.getIndex()));

                // A single page hides the double image with GONE. A spread hides the single image
                // with INVISIBLE, so it still takes up its layout space.
                if (page.isSinglePage())
                {
                    doublePageImage.setVisibility(View.GONE);
                    singlePageImage.setVisibility(View.VISIBLE);
                    // getThumbnail is called with the adapter position. When it has no bitmap yet,
                    // this holder is the listener that is called when one arrives.
                    final PageRenderer.RenderResult result = getActivity().getPageRenderer().getThumbnail(idx, this);
                    if (result != null && result.getBitmap() != null)
                        singlePageImage.setImageBitmap(result.getBitmap());
                    else
                        singlePageImage.setImageBitmap(null);
                }
                else
                {
                    doublePageImage.setVisibility(View.VISIBLE);
                    final PageRenderer.RenderResult result = getActivity().getPageRenderer().getThumbnail(idx, this);
                    if (result != null && result.getBitmap() != null)
                        doublePageImage.setImageBitmap(result.getBitmap());
                    else
                        doublePageImage.setImageBitmap(null);
                    singlePageImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageRendered(final PageRenderer.RenderResult result, boolean scaled)
            {
                // Results are dropped when the holder has since been bound to another page,
                // compared by page index, or when there is no bitmap.
                if (page.getIndex() != result.getPageIndex() || result.getBitmap() == null)
                    return;
                // The image is set through a main-looper post, since the callback can come from
                // outside the UI thread.
                if (page.isSinglePage())
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            singlePageImage.setImageBitmap(result.getBitmap());
                            singlePageImage.postInvalidate();
                        }
                    });
                else
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doublePageImage.setImageBitmap(result.getBitmap());
                            doublePageImage.postInvalidate();
                        }
                    });
            }

            @Override
            public void onClick(View v)
            {
                // Jumps to the page's logical index. On phones the overlay is then closed so the
                // page is not covered.
                RZPdfReaderActivity.this.goToLogicalPage(page.getLogicalIndex(), true);
                if (BaseApp.getInstance().isPhone() && isOverlayVisible())
                    RZPdfReaderActivity.this.hideOverlay();
            }
        }
	}

    /**
     * Once the document is set up, the index fragment, when present, refreshes its adapter with
     * the new data.
     */
    @Override
    protected void setupDocument(boolean successful, Bundle savedState)
	{
		super.setupDocument(successful, savedState);

        RZPdfIndexFragment f = getIndexFragment();
        if(f != null)
            f.refreshAdapter();
	}

	public String getCoverUrl()
	{
		return coverUrl;
	}

	public String getTrackingLabel()
	{
		return trackingLabel;
	}

	/**
	 * Looked up by the tag string resource. It returns null when no index fragment has been added.
	 */
	public RZPdfIndexFragment getIndexFragment()
	{
		return (RZPdfIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
	}

	@Override
	protected PdfThumbAdapter createReaderOverlay()
	{
		return new SideMenuController();
	}

	/**
	 * The app's reader layout: the pages with the side menu, the thumbnail strip, the search cloud
	 * and the index drawer (the library's pdf_reader_activity has none of these).
	 */
	@Override
	protected ViewPager initViewPager()
	{
		setContentView(R.layout.rz_pdf_reader_activity);
		return findViewById(R.id.pdfViewPager);
	}

	/**
	 * Returns the trimmed "resort" metadata of the first article bookmark on the page that has a
	 * non-empty value. It returns null when there are no bookmarks, no entries for the page, or no
	 * such metadata.
	 */
	public String getResortForPage(int pageIdx)
	{
		BookmarkStore bookmarks = getBookmarks();
		if (bookmarks != null)
		{
			List<BookmarkStore.Entry> pageBookmarks = bookmarks.getPageEntries(pageIdx);
			if (pageBookmarks != null)
			{
				for (BookmarkStore.Entry entry : pageBookmarks)
				{
					if (entry instanceof BookmarkStore.Article)
					{
						BookmarkStore.Article aBmark = (BookmarkStore.Article) entry;
						// optString with a null fallback keeps a missing key as null instead of an
						// empty string.
						String ressort = aBmark.getMetadata() != null ? aBmark.getMetadata().optString("resort", null) : null;
						if (ressort != null)
							ressort = ressort.trim();
						if(ressort != null && ressort.length() > 0)
							return ressort;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The overlay ids are the bar in the page layout and the bar in the overlay. PdfBarOverlay
	 * shows both only while there is progress.
	 */
	@Override
	protected PdfReaderActivity.ProgressOverlay createProgressOverlay()
	{
		return new PdfBarOverlay(this, R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
	}

	/**
	 * Assigned in onPostCreate and null before that. Code that can run earlier, such as
	 * onPagerReady, looks the drawer up itself.
	 */
	private DrawerLayout drawerLayout;

	public void closeIndex()
	{
		if (getSideMenu() != null)
			getSideMenu().closeDrawer();
	}

	private String coverUrl;

	private String issueInfo;

	public boolean isIndexOpen()
	{
		if (getSideMenu() != null)
			return getSideMenu().isDrawerOpen();
		return false;
	}

	private View loadingView;

	/**
	 * Chooses the search backend. The search index is used when it is enabled and its builder is
	 * available. Otherwise PDF text search is used when it is enabled and the document has text.
	 * Otherwise there is no layout at all. The choice is stored in the static field shared with
	 * the superclass.
	 */
	@Override
	protected PageLayoutManager createPageLayout(Document doc)
	{
		if (isSearchIndexEnabled())
		{
			PageLayoutBuilder lb = new PageLayoutBuilder(getSearchIndexSource(), doc);
			// Example: index search on but the builder unavailable, with text search on and a
			// document that has text, gives a text-search SearchController.
			if (lb.isAvailable())
				PdfReaderActivity.pageLayout = new SearchController(lb, findViewById(R.id.pdfSearchCloud));
			else if (isPdfTextSearchEnabled() && doc.hasText())
				PdfReaderActivity.pageLayout = new SearchController(doc, findViewById(R.id.pdfSearchCloud));
			else
				PdfReaderActivity.pageLayout = null;
		}
		else if (isPdfTextSearchEnabled() && doc.hasText())
			PdfReaderActivity.pageLayout = new SearchController(doc, findViewById(R.id.pdfSearchCloud));
		else
			PdfReaderActivity.pageLayout = null;
		return PdfReaderActivity.pageLayout;
	}

	/**
	 * Static, so it is shared by reader instances in the process. readIntentExtras only fills it
	 * while it is null. After the article opens it is null again and the tag is taken out of this
	 * reader's intent, so the same intent extra is not read again but the next reader's is.
	 */
	protected static String pendingArticleTag;

	/**
	 * Comes from the extra_advert_mapping extra. It is handed unchanged to every page fragment and
	 * written back in putIntentExtras.
	 */
	private String advertMapping;

	/**
	 * Scans every page's bookmark entries for an article whose id equals the pending tag.
	 * getBookmarks() must be non-null here; onPagerReady calls this only once the index is ready.
	 * If nothing matches, the tag stays set.
	 */
	private void openPendingArticle()
	{
		if (pendingArticleTag != null && !pendingArticleTag.isEmpty())
		{
			for (int p = 0; p < getBookmarks().getPageCount(); ++p)
			{
				List<BookmarkStore.Entry> pageBooks = getBookmarks().getPageEntries(p);
				if (pageBooks != null)
					for (BookmarkStore.Entry entry : pageBooks)
					{
						if (entry instanceof BookmarkStore.Article)
						{
							BookmarkStore.Article aBook = (BookmarkStore.Article) entry;
							if (aBook.getArticleId().equals(pendingArticleTag))
							{
								PdfArticleViewActivity.launchArticleActivity(this, entry, PdfReaderActivity.bookmarks);
								// The tag is cleared and removed from the intent only after the
								// article has been launched, so the article opens once per intent.
								pendingArticleTag = null;
								getIntent().removeExtra("extra_pdf_article_id_tag");
								return;
							}
						}
					}
			}
		}
	}

	/**
	 * Showing the overlay closes an open index drawer, so the two never show together.
	 */
	@Override
	public void showOverlay()
	{
		super.showOverlay();
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			drawerLayout.closeDrawer(Gravity.LEFT, true);
		}
	}

	@Override
	public void showOverlayNow()
	{

	}

	@Override
	public boolean isKeyboardAdjustEnabled()
	{
		return true;
	}

    @Override
    public void closeReader() {
        super.closeReader();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

	@Override
	protected void readIntentExtras()
    {
        super.readIntentExtras();
        Intent intent = getIntent();
        this.coverUrl = intent.getStringExtra("PDF_COVER_URL");
        this.issueInfo = intent.getStringExtra("ISSUE_INFO");
        this.isBeilage = intent.getBooleanExtra("PDF_IS_BEILAGE", false);
		this.trackingLabel = intent.getStringExtra("gaPdfTrackingLabel");
		this.articleTrackingLabel = intent.getStringExtra("gaArticleTrackingLAbel");
		this.advertMapping = intent.getStringExtra("extra_advert_mapping");
		// A tag that is already pending is kept. A new intent's tag is read only after the
		// previous one has been consumed.
		if(pendingArticleTag == null)
			pendingArticleTag = getIntent().getStringExtra("extra_pdf_article_id_tag");
    }

    public void openIndex()
	{
		if (getSideMenu() != null)
			getSideMenu().openDrawer();
	}

	@Override
	protected boolean useDefaultReaderMode()
	{
		return false;
	}

	/**
	 * The keys must match readIntentExtras exactly, including the gaArticleTrackingLAbel spelling,
	 * or the values are lost when the intent is rebuilt.
	 */
	@Override
	protected void putIntentExtras(Intent in) {
		super.putIntentExtras(in);
		in.putExtra("PDF_COVER_URL", coverUrl);
		in.putExtra("ISSUE_INFO", issueInfo);
		in.putExtra("PDF_IS_BEILAGE", isBeilage);
		in.putExtra("CustomSetOfArticles", "allItems");
		in.putExtra("gaPdfTrackingLabel", trackingLabel);
		in.putExtra("gaArticleTrackingLAbel", articleTrackingLabel);
		in.putExtra("extra_pdf_article_id_tag", pendingArticleTag);
		in.putExtra("extra_advert_mapping", advertMapping);
	}

	@Override
	protected void onPagerReady(boolean successful)
	{
		super.onPagerReady(successful);

		View btn = findViewById(R.id.pdf_menuButton);
		if(btn != null)
		{
			boolean show = false;
			// The menu button shows only when the index is ready and at least one page has an
			// article bookmark. The outer loop stops at the first page that has one.
			if(isIndexReady() && getBookmarks() != null)
			{
				for(int i = 0 ; i < getBookmarks().getPageCount() && !show; i++)
				{
					List<BookmarkStore.Entry> pageEntries = getBookmarks().getPageEntries(i);
					if(pageEntries != null)
					{
						for(BookmarkStore.Entry e : pageEntries)
						{
							if(e instanceof BookmarkStore.Article)
							{
								show = true;
								break;
							}
						}
					}
				}
			}

			btn.setVisibility(show ? View.VISIBLE : View.GONE);

			// The index opens by swiping only while its button shows. The drawer is looked up here
			// because onPagerReady can run inside onCreate, before onPostCreate sets drawerLayout.
			DrawerLayout drawer = findViewById(R.id.pdfDrawerLayout);
			if(drawer != null)
				drawer.setDrawerLockMode(show ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
		}

		// The pending article can be opened only after the index is ready, because it is found
		// through the article bookmarks.
		if(isIndexReady())
			openPendingArticle();
	}

    /**
     * Tracks one screen view per visible page number, so a two-page spread records two screens.
     */
    @Override
    protected void onPageLoaded(RenderedPage page, int pageFragmentIdx, int[] rawPages, int[] logicalPages, int[] pageNumbers)
    {
        BaseApp.getInstance().getAnalyticsTracker().trackScreen("Lesemodus / Seitenansicht / " + trackingLabel + " / Seite " + pageNumbers[0]);
        if(pageNumbers.length > 1)
			BaseApp.getInstance().getAnalyticsTracker().trackScreen("Lesemodus / Seitenansicht / " + trackingLabel + " / Seite " + pageNumbers[1]);
    }

    /**
     * The loading view stays visible while an article tag is pending, which covers the reader
     * until the article is opened. onResume hides it once the tag is gone.
     */
    @Override
	protected void onViewCreated(Bundle savedState)
	{
		loadingView = findViewById(R.id.pdfLoadingView);
		if (loadingView != null)
			loadingView.setVisibility(pendingArticleTag == null || pendingArticleTag.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Phones are fixed to portrait. The tracking labels are read here as well as in
	 * readIntentExtras.
	 */
	@Override
	protected void onPreCreate(Bundle savedInstanceState)
	{
		if (BaseApp.getInstance().isPhone())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		trackingLabel = getIntent().getStringExtra("gaPdfTrackingLabel");
		articleTrackingLabel = getIntent().getStringExtra("gaArticleTrackingLAbel");
	}

	/**
	 * The first back press only closes an open search cloud. The next one goes to the normal back
	 * handling.
	 */
	@Override
	public void onBackPressed()
	{
		if (getSideMenu() != null && getSideMenu().isSearchVisible())
		{
			getSideMenu().hideSearch();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The drawer listener registered on the side menu is removed before the activity is torn down.
	 */
	@Override
	protected void onDestroy()
	{
		if(getSideMenu() != null && drawerLayout != null)
			drawerLayout.removeDrawerListener(getSideMenu());
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
			super.onPostCreate(savedInstanceState);
			BaseApp.getInstance().getAnalyticsTracker().trackScreen("Lesemodus|Seitenansicht|" + trackingLabel);

			// The status bar colour is set only on API 23 and later.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pdfMainLayout), insetsListener);

			drawerLayout = findViewById(R.id.pdfDrawerLayout);
			if (drawerLayout != null)
			{
					drawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
			}

			// The flags written by onSaveInstanceState are restored here: the index drawer is
			// reopened and the search cloud shown again.
			if(savedInstanceState != null)
			{
					if(savedInstanceState.getBoolean("indexOpened", false))
							openIndex();

					if(getSideMenu() != null && savedInstanceState.getBoolean("searchOpened", false))
							getSideMenu().showSearch();
			}
	}

	@Override
	protected void onResume() {
			super.onResume();
			if(getSideMenu() != null)
			{
					getSideMenu().updateOverlayTransition();
					// Removing the listener before adding it keeps exactly one registration, even
					// though initOverlayViews also adds it and onResume runs many times.
					if(drawerLayout != null)
					{
							drawerLayout.removeDrawerListener(getSideMenu());
							drawerLayout.addDrawerListener(getSideMenu());
					}
			}

			// Hides the loading view once no article is pending, for example after
			// openPendingArticle has cleared the tag.
			if(loadingView != null && (pendingArticleTag == null || pendingArticleTag.isEmpty()))
					loadingView.setVisibility(View.GONE);
	}

	/**
	 * Saves whether the index and the search cloud were open, under the keys that onPostCreate
	 * reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
			super.onSaveInstanceState(outState);

			outState.putBoolean("indexOpened", isIndexOpen());
			if(getSideMenu() != null)
					outState.putBoolean("searchOpened", getSideMenu().isSearchVisible());
	}

    /**
     * Stores the latest insets on the activity and then hands them to each child of the main
     * layout.
     */
    private OnApplyWindowInsetsListener insetsListener = new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
			{
				RZPdfReaderActivity.this.lastWindowInsets = insets;

				// dispatch the insets to every child and consume them if any child did
				boolean consumed = false;
				if(v instanceof ViewGroup)
				{
						ViewGroup vg = (ViewGroup) v;
						for(int i = 0 ; i < vg.getChildCount() ; i++)
						{
								View child = vg.getChildAt(i);
								// Every child gets the full original insets, not what an earlier
								// child left over, so siblings can each apply the same system bar
								// space.
								WindowInsetsCompat copy = ViewCompat.dispatchApplyWindowInsets(child, insets);
								if(copy.isConsumed())
									consumed = true;
						}
				}
				if(consumed)
						return insets.consumeSystemWindowInsets();
				return insets;
			}
    };

    /**
     * A page layout manager with extra views in the search cloud: a clear button, a hit-count line
     * and a progress bar. They are looked up in bindViews and updated from the search callbacks.
     */
    class SearchController extends PageLayoutManager implements View.OnClickListener
    {
        protected View clearButton;

        protected View hitCountView;

        protected TextView hitCountText;

		protected View progressBar;

		protected String lastQuery;

        /**
         * Receives either a PageLayoutBuilder or a Document, since createPageLayout passes both
         * kinds as the search source.
         */
        public SearchController(SearchSource searchSource, View cloudContainer)
        {
            super(searchSource);
            bindViews(cloudContainer);
        }

        /**
         * Clears the query, results and search state inherited from PageLayoutManager. It empties
         * the edit text and hides the list, hit count and progress bar. Any throwable is
         * swallowed.
         */
        private void resetSearch()
        {
            try
            {
                resultItems.clear();
                currentSearch = null;
                lastQuery = null;
                searchFinished = true;
                searchTask = null;
                EditText editText = this.editText;
                if (editText != null)
                    editText.setText(null);

                if (listView != null)
                {
                    // The list is refreshed through a main-looper post and invalidated again 500
                    // ms later, after it has been hidden.
                    new Handler(Looper.getMainLooper()).post(refreshRunnable);
                    listView.postInvalidateDelayed(500);
                    listView.setVisibility(View.GONE);
                }

                // hitCountText stands in for all three views bound together in bindViews.
                if(hitCountText != null)
                {
                    hitCountView.setVisibility(View.GONE);
                    hitCountText.setText(null);
                    progressBar.setVisibility(View.GONE);
                }
            }
            catch (Throwable t)
            {

            }
        }

        @Override
        protected int itemLayout()
        {
            return R.layout.pdf_search_result_item;
        }

        @Override
        protected ResultHolder newHolder(View view)
        {
            return new SearchResultHolder(view);
        }

        /**
         * Partial results arrive while the search is still running, so the progress bar is shown.
         * count is the number of hits after this update; 12 hits format the count string with
         * "12".
         */
        @Override
        public synchronized void onSearchUpdate(SearchResult r, List<SearchHit> before, List<SearchHit> after)
        {
            super.onSearchUpdate(r, before, after);
			lastQuery = r.getQuery();
			final int count = after.size();
			RZPdfReaderActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
							SearchController.this.listView.setVisibility(View.VISIBLE);
							SearchController.this.hitCountView.setVisibility(View.VISIBLE);
							SearchController.this.hitCountText.setText(Html.fromHtml(RZPdfReaderActivity.this.getString(R.string.pdf_text_search_format, count + "")), TextView.BufferType.SPANNABLE);
                            SearchController.this.progressBar.setVisibility(View.VISIBLE);
					}
			});
        }

		/**
		 * The final result sets the same hit count but hides the progress bar. UI changes go
		 * through runOnUiThread, since the search callbacks are not assumed to arrive on the UI
		 * thread.
		 */
		@Override
		public synchronized void onSearchResult(SearchResult r, List<SearchHit> results) {
				super.onSearchResult(r, results);
				lastQuery = r.getQuery();
				final int count = results.size();
				RZPdfReaderActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
								SearchController.this.listView.setVisibility(View.VISIBLE);
								SearchController.this.hitCountView.setVisibility(View.VISIBLE);
								SearchController.this.hitCountText.setText(Html.fromHtml(RZPdfReaderActivity.this.getString(R.string.pdf_text_search_format, count + "")), TextView.BufferType.SPANNABLE);
                                SearchController.this.progressBar.setVisibility(View.GONE);
						}
				});
		}

        /**
         * The clear button becomes INVISIBLE, not GONE, when the field is empty, so the edit text
         * keeps its width.
         */
        @Override
        public synchronized void afterTextChanged(Editable s)
        {
            super.afterTextChanged(s);
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE: View.INVISIBLE);
        }

		/**
		 * A new edit text gets the last query back, so the search survives views being attached
		 * again.
		 */
		@Override
		public synchronized void attachEditText(EditText v) {
				super.attachEditText(v);
				if(lastQuery != null)
						v.setText(lastQuery);
		}

		/**
		 * When a list is attached while hits exist, the list, the hit count and the progress bar
		 * are shown again at once.
		 */
		@Override
		public synchronized void attachList(ListView list) {
				super.attachList(list);
				if(hitCount > 0)
				{
						listView.setVisibility(View.VISIBLE);
						hitCountView.setVisibility(View.VISIBLE);
						hitCountText.setText(Html.fromHtml(RZPdfReaderActivity.this.getString(R.string.pdf_text_search_format, hitCount + "")), TextView.BufferType.SPANNABLE);
                        progressBar.setVisibility(View.VISIBLE);
				}
        }

        /**
         * Can be called again with a new container. The fields are overwritten, and the clear
         * button gets this controller as its click listener.
         */
        public void bindViews(View cloudContainer)
        {
            this.clearButton = cloudContainer.findViewById(R.id.pdfSearchEditTextClearBtn);
            this.clearButton.setOnClickListener(this);
            this.hitCountView = cloudContainer.findViewById(R.id.pdfSearchHitCount);
            this.hitCountText = cloudContainer.findViewById(R.id.pdfSearchHitCountText);
            this.progressBar = cloudContainer.findViewById(R.id.pdfSearchLoadingProgressBar);
        }

        @Override
        public void onClick(View v)
        {
            if (v == this.clearButton)
            {
                resetSearch();
            }
        }

        /**
         * Shows one search hit as plain text and hides its row when unbound.
         */
        class SearchResultHolder extends ResultHolder
        {
            private View itemView;

            public SearchResultHolder(View v)
            {
                super(v);
                this.itemView = v;
            }

            @Override
            public void bind(SearchHit hit)
            {
                this.itemView.setVisibility(View.VISIBLE);
                this.searchHit = hit;

                String ctxHtml = hit.getContextHtml();
                // The hit's HTML context is turned into plain text, so its markup is dropped
                // before it is shown.
                if (ctxHtml != null)
                    ctxHtml = Html.fromHtml(ctxHtml).toString();

				contextText.setText(ctxHtml);
            }

            @Override
            public void unbind(int position)
            {
                this.itemView.setVisibility(View.GONE);
            }

            /**
             * A row for pages still being scanned shows the scanning text instead of a hit.
             */
            @Override
            public void showScanning(int[] pages)
            {
                this.itemView.setVisibility(View.VISIBLE);
				contextText.setText(R.string.pdf_text_search_item_scanning);
            }
        }
    }
}
