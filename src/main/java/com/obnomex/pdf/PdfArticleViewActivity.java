/*
 * Shows the articles of one PDF page in a swipeable pager, one WebView fragment per article, with
 * a row of page dots kept in step with the pager. onCreate reads the media folder and the page's
 * media JSON from the intent, parses the entries, and puts the selected article first and the
 * page's other URL and HTML articles after it. Fragments read the entry list, the shared font size
 * index and the renderer from this activity, and reload when their index differs from the
 * activity's. The font size index is kept in instance state across recreation and in shared
 * preferences across launches.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.media.ArticleRenderer;
import com.obnomex.p4p.media.BookmarkStore;
import com.obnomex.p4p.media.BookmarkStore.Entry;
import com.obnomex.p4p.media.MediaLoader;
import com.obnomex.p4p.tracking.ArticleTracker;
import com.obnomex.p4p.tracking.DefaultArticleTracker;
import com.obnomex.util.gui.PageControl;

import app.resources.string.StringResources;
import de.oblelia.epaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Both page listeners are this activity, so a swipe moves the dots and a tap on a dot moves the
 * pager.
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControl.Listener, ViewPager.OnPageChangeListener {
	public static boolean sDebugFlag = false;

	/**
	 * Each fragment depends on its host being a PdfArticleViewActivity for entries, font index and
	 * renderer; with any other host loadArticle fails inside its catch and loads nothing.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static class ArticlePageFragment extends Fragment {
		protected WebView webView;
		/**
		 * -1 marks that nothing has been loaded yet, so it differs from any index the font buttons
		 * can set and the first refresh loads the article.
		 */
		protected int loadedFontSizeIdx = -1;
		protected int fragmentIdx = 0;

		public WebView getWebView() {
			return webView;
		}

		/**
		 * URL entries load the URL variant for the current font index, and HTML entries are
		 * rendered by the activity's shared renderer; other entry types leave the view blank. Any
		 * failure, including a missing renderer, is only printed.
		 */
		protected void loadArticle(int pageIdx) {
			try {
				PdfArticleViewActivity act = (PdfArticleViewActivity)getActivity();

				if (webView != null && act!=null) {
					Entry pageEntry = act.articleItems.get(pageIdx);
					// The index is recorded before loading, so a later refreshIfFontChanged sees
					// this page as current even while it is still loading.
					loadedFontSizeIdx = act.fontSizeIndex;
					if (pageEntry instanceof BookmarkStore.UrlPageEntry) {
						webView.loadUrl(act.getArticleUrl(pageIdx));
					}
					else if (pageEntry instanceof BookmarkStore.HtmlEntry) {
						act.getOrCreateRenderer().render((BookmarkStore.HtmlEntry)pageEntry, webView, loadedFontSizeIdx);
					}
				}
			}
			catch (Throwable thr) {
				thr.printStackTrace();
			}
		}

		protected void refreshIfFontChanged() {
			PdfArticleViewActivity act = (PdfArticleViewActivity)getActivity();
			if (act == null)
				return;
			// Example: the page was loaded at index 1 and the user then raised the size to 2 on
			// another page; when this page becomes primary again, 1 differs from 2 and it reloads.
			if (loadedFontSizeIdx != act.fontSizeIndex)
				loadArticle(fragmentIdx);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null)
				fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Saved state wins over the arguments that createPageFragment set, both under the same
			// key.
			if (savedInstanceState != null)
				fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
			else
				fragmentIdx = getArguments().getInt("fragmentIdxARG");
			webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// File pages may read local files but not pages of other origins.
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			if (getActivity() instanceof PdfArticleViewActivity && !((PdfArticleViewActivity)getActivity()).isSwipeEnabled()) {
				// The pager may not take over a gesture that starts on the article.
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null)
							v.getParent().requestDisallowInterceptTouchEvent(true);
						// Returning false still lets the WebView handle the touch for scrolling
						// and links.
						return false;
					}
				});
			}
			// The new WebView is empty, so this loads the article when the recorded index differs
			// from the activity's.
			refreshIfFontChanged();
			return webView;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// The view is destroyed with the fragment's view, and the null field makes loadArticle
			// skip a fragment that has no view.
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("fragmentIdxARG", fragmentIdx);
		}
	}

	/**
	 * Inner, not static, because the count and the fragments come from this activity's article
	 * list.
	 */
	public class PageAdapter extends FragmentStatePagerAdapter {
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createPageFragment(position);
		}

		@Override
		public int getCount() {
			return articleItems.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (object != null) {
				currentFragment = (ArticlePageFragment)object;
				currentFragment.refreshIfFontChanged();
			}
		}
	}

	protected File mediaDir;
	protected BookmarkStore mediaSource;
	protected JSONArray mediaJson;
	protected ArticleRenderer pageRenderer;
	/**
	 * Index into fontSizeLabels, 0 to 2 with the three labels; 1 is the middle size.
	 */
	protected int fontSizeIndex = 1;
	protected List<Entry> articleItems;
	protected SparseArray<String> sparseLabels = new SparseArray();
	protected ArticlePageFragment currentFragment;
	/**
	 * Page number of the selected entry, shown in the page number text.
	 */
	protected int selectedPageIdx;
	protected int rawPageIdx;
	protected boolean killProcessOnExit = false;
	/**
	 * Set only by a back press, so onDestroy ends the process only when the user leaves that way
	 * and the intent asked for it.
	 */
	protected boolean killProcessPending = false;
	protected boolean isTabletLayout = true;
	protected String[] fontSizeLabels = {"100%", "130%", "160%"};
	protected PageControl pageControl;
	protected ViewGroup pageCtrlContainer;
	protected PageAdapter pagerAdapter;
	protected ViewPager viewPager;
	protected TextView pageNoTextView;
	protected String singlePageFormat;
	protected int unusedIdx = 0;
	protected int currentArtIdx = 0;
	protected ArticleTracker articleTracker;

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Kept here too so onResume can return to this article.
		currentArtIdx = position;
		pageControl.setCurrentPage(position, false);
		getArticleTracker().onArticleShown(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public ArticlePageFragment createArticleFragment() {
		return new ArticlePageFragment();
	}

	public ArticlePageFragment createPageFragment(int pageIdx) {
		ArticlePageFragment f = createArticleFragment();
		Bundle b = new Bundle();
		b.putInt("fragmentIdxARG", pageIdx);
		f.setArguments(b);
		return f;
	}

	public PageAdapter createPagerAdapter() {
		return new PageAdapter(getSupportFragmentManager());
	}

	protected ArticleRenderer createPageRenderer() {
		return new ArticleRenderer(getReaderContext(), mediaDir, fontSizeLabels, fontSizeIndex);
	}

	public void layoutOnBackBtn(View v) {
		onBackPressed();
	}

	/**
	 * The return value decides whether to reload; only the visible page reloads at once, and any
	 * exception is ignored.
	 */
	public void layoutOnDecFontSize(View v) {
		try {
			if (decreaseFontSize()) {
				currentFragment.loadArticle(viewPager.getCurrentItem());
			}
		}
		catch (Throwable thr) {
		}
	}

	public void layoutOnIncFontSize(View v) {
		try {
			if (increaseFontSize()) {
				currentFragment.loadArticle(viewPager.getCurrentItem());
			}
		}
		catch (Throwable thr) {
		}
	}

	/**
	 * Stops at 0; false tells the caller there is nothing to reload.
	 */
	protected boolean decreaseFontSize() {
		if (fontSizeIndex > 0) {
			--fontSizeIndex;
			return true;
		}
		return false;
	}
	

	@Override
	public void onPageControlSelected(int page) {
		viewPager.setCurrentItem(page);
	}
	
	/**
	 * Returning false by default makes an intent that asks for a custom article set close the
	 * screen.
	 */
	protected boolean acceptCustomArticles(List<Entry> articles, Intent intent) {
		return false;
	}
	
	protected int getArticleCount() {
		return articleItems.size();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		if (useTransitionAnimations()) {
			overridePendingTransition(R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out);
		}
		// Read in onDestroy, after finish has run.
		killProcessPending = killProcessOnExit;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
		try {
			// A recreated screen keeps its own size; a fresh launch uses the stored preference,
			// default 1.
			fontSizeIndex = savedInstanceState != null ? savedInstanceState.getInt("mSize", 1) : loadSavedFontSize();
			articleItems = new ArrayList();
			mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
			mediaSource = MediaLoader.load(mediaDir);
			String mediaJsonText = getIntent().getStringExtra("pdfMediaJson");
			rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
			boolean readPageDataFromMedia = getIntent().getBooleanExtra("readPageDataFromMedia", false);
			
			// Given JSON text is parsed; without it the array is empty unless the retry launch
			// asked for the page data to be read from the media.
			mediaJson = mediaJsonText == null ? new JSONArray() : new JSONArray(mediaJsonText);
			if (mediaJsonText == null && readPageDataFromMedia)
				mediaJson = mediaSource.getPageMediaJson(rawPageIdx);
				
			List<Entry> articles = mediaSource.parseEntries(mediaJson, rawPageIdx);
			
			if (getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath"))
			{
				// A rejected set goes back through onBackPressed, so setupViews below returns
				// early because the activity is finishing.
				if (acceptCustomArticles(articleItems, getIntent()))
				{
					currentArtIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
				} else
				{
					layoutOnBackBtn(null);
				}
			} else
			{
				// the selected article comes first, followed by the page's other URL and HTML articles
				int selectedIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
				// Example: with entries [A, B, C, D] and selected index 2, items become C, then A,
				// B and D kept only if they are URL or HTML entries; the selected entry stays
				// whatever its type. An index out of range throws and the screen closes below.
				Entry selectedEntry = articles.remove(selectedIdx);
				selectedPageIdx = selectedEntry.getPageNo();
				articleItems.add(selectedEntry);
				for (int i = 0; i < articles.size(); ++i) {
					Entry entry = articles.get(i);
					if ((entry instanceof BookmarkStore.UrlPageEntry) || (entry instanceof BookmarkStore.HtmlEntry))
						articleItems.add(articles.get(i));
				}
			}

			// On recreation the saved pager position replaces the one from the intent.
			if (savedInstanceState != null)
				currentArtIdx = savedInstanceState.getInt("artIdx", 0);

			setupViews(savedInstanceState);
		}
		catch (Throwable thr) {
			Log.e("PDF", "Error launching article act", thr);
			finish();
		}
	}

	/**
	 * Returns false when no article activity class is configured, so the caller can fall back.
	 */
	public static boolean launchArticleActivity(Activity source, Entry article, BookmarkStore mediaSource) {
		if (PdfSettings.getInstance() == null || PdfSettings.getInstance().articleActivityClass == null) 
			return false;
		Intent i = new Intent(source, PdfSettings.getInstance().articleActivityClass);
		// The article screen shows the reader's issue (cover, info, title, tracking labels).
		if (source instanceof PdfReaderBaseActivity)
			((PdfReaderBaseActivity)source).putIntentExtras(i);
		try {
			// The page JSON travels as text, and the receiver parses it back in onCreate.
			JSONArray mediaJson = mediaSource.getPageMediaJson(article.getRawPageIdx());
			i.putExtra("pdfMediaJson", mediaJson.toString());
			i.putExtra("pdfSelectedMediaIdx", article.getMediaIdx());
			i.putExtra("pdfMediaDirPath", mediaSource.getMediaDir().getAbsolutePath());
			i.putExtra("pdfRawPageIdx", article.getRawPageIdx());
			source.startActivity(i);
			if (!(source instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)source).useTransitionAnimations())
				source.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
			return true;
		}
		catch (Throwable thr) {
			// Only a RuntimeException leads to a second attempt without the JSON; any other
			// failure returns false.
			if (thr instanceof RuntimeException)
				return retryLaunchActivity(source, i);
			return false;
		}
	}

	private static boolean retryLaunchActivity(Activity source, Intent i) {
		try {
			// retry without the media json, letting the article activity read the page data from the media itself
			i.putExtra("readPageDataFromMedia", true);
			i.removeExtra("pdfMediaJson");
			source.startActivity(i);
			if (!(source instanceof PdfReaderBaseActivity) || ((PdfReaderBaseActivity)source).useTransitionAnimations())
				source.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
			return true;
		}
		catch (Throwable thr) {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process after a back press when the launch asked for it.
		if (killProcessPending)
			System.exit(0);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the onArticleShown call in onResume for the same tracker.
		getArticleTracker().onArticlePaused();
	}
	
	/**
	 * The tracker is made once, so that "shown" and "paused" reach the same one.
	 */
	public ArticleTracker getArticleTracker() {
		if (articleTracker == null)
			articleTracker = new DefaultArticleTracker();
		return articleTracker;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pager starts at 0, so only a later position needs moving; the tracker hears of the
		// shown article on every resume.
		if (currentArtIdx > 0) {
			viewPager.setCurrentItem(currentArtIdx, false);
		}
		getArticleTracker().onArticleShown(currentArtIdx);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mSize", fontSizeIndex);
		// The pager's own state saving is off, so this value is the only record of the position.
		outState.putInt("artIdx", viewPager.getCurrentItem());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stored on every stop, so the next launch opens at the last used size.
		saveFontSizePref(fontSizeIndex);
	}

	protected boolean increaseFontSize() {
		// Upper bound from the label count: with three labels the highest index is 2.
		if (fontSizeIndex < (this.fontSizeLabels.length - 1)) {
			++fontSizeIndex;
			return true;
		}
		return false;
	}

	protected int loadSavedFontSize() {
		try {
			return getSharedPreferences("pdfAV", Context.MODE_PRIVATE).getInt("pdfAvFontSize", 1);
		}
		catch (Throwable thr) {
		}
		return 1;
	}
	
	// picks the article URL variant matching the current font size index
	protected String getArticleUrl(int position)
	{
		// Index 0 takes the small URL, 1 the medium one, and any other value the large one;
		// entries that are not URL entries give null.
		String s = null;
		if (articleItems.get(position) instanceof BookmarkStore.UrlPageEntry) {
			switch (fontSizeIndex) {
        		case 0:	s = ((BookmarkStore.UrlPageEntry)articleItems.get(position)).getSmallFontUrl(); 	break;
        		case 1: s = ((BookmarkStore.UrlPageEntry)articleItems.get(position)).getMediumFontUrl(); 	break;
        		default : s = ((BookmarkStore.UrlPageEntry)articleItems.get(position)).getLargeFontUrl(); 	break;
			}
		}	
		return s;
	}

	/**
	 * Each screen builds its renderer once, for its own media folder, with the font index current
	 * at that time. render gets the current index on every call. If creation fails, handleError
	 * runs and null is returned.
	 */
	protected ArticleRenderer getOrCreateRenderer() {
		if (pageRenderer == null) {
			try {
				pageRenderer = createPageRenderer();
			}
			catch (Throwable thr) {
				thr.printStackTrace();
				handleError();
			}
		}
		return pageRenderer;
	}

	protected void saveFontSizePref(int size)
	{
		try {
			// commit writes at once; a failure only leaves the previous stored size.
			SharedPreferences.Editor e = getSharedPreferences("pdfAV", Context.MODE_PRIVATE).edit();
			e.putInt("pdfAvFontSize", size);
			e.commit();
		}
		catch (Throwable thr) {
		}
	}
	
	public List<Entry> getArticleItems() {
		return articleItems;
	}
	
	protected File getMediaDir() {
		return mediaDir;
	}
	
	protected int getSelectedPageIdx() {
		return selectedPageIdx;
	}
	
	@Override
	public View createPageControlItem(int position) {
		return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, pageCtrlContainer, false);
	}

	public BookmarkStore getMediaSource() {
		return mediaSource;
	}
	
	protected void setupViews(Bundle savedInstanceState) {
		// Skips building views when onCreate already closed the screen.
		if (isFinishing())
			return;
		setContentView(R.layout.pdf_article_activity);
		isTabletLayout = App.get().isTablet();
		pageCtrlContainer = findViewById(R.id.pdfArticlePageCtrlContainer);
		// One dot per article; a recreated screen selects the saved position without animation.
		pageControl = new PageControl(pageCtrlContainer, this, getArticleCount());
		if (savedInstanceState != null) {
			pageControl.setCurrentPage(savedInstanceState.getInt("artIdx", 0), false);
		}

		pageNoTextView = findViewById(R.id.pdfArticlePageNoTextView);
		singlePageFormat = getString(StringResources.pdf_singlePageFormat);
		if (pageNoTextView != null)
			pageNoTextView.setText(String.format(singlePageFormat, getSelectedPageIdx()));

		pagerAdapter = createPagerAdapter();
		viewPager = findViewById(R.id.pdfArticleViewPager);
		// Turned off because onSaveInstanceState and onResume restore the position themselves.
		viewPager.setSaveEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}

	/** Whether the user moves between articles by swiping. */
	protected boolean isSwipeEnabled() {
		return true;
	}
}
