/*
 * Base screen for reading an issue as HTML pages in a ViewPager. onCreate reads the extras set by
 * HtmlReader.Builder, looks up the issue, builds the pager, and creates a model through the
 * subclass's createReader, then preloads that model on a background task. onPreloadDone attaches
 * the model's first page set at the requested start page. Between onStart and onStop, the activity
 * listens for page download updates and forwards them to the current page set. Back restores page
 * sets saved in history before it finishes the activity.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppEnvironment;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.Cloud;
import com.obnomex.p4p.cloud.CloudFactory;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Profile;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderBaseActivity;

import de.oblelia.epaper.R;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends PdfReaderBaseActivity
		implements ViewPager.OnPageChangeListener, PdfPPDService.PdfPpdListener
{

	/**
	 * A page set, plus the page to return to when it is popped from history.
	 */
	protected class HistoryEntry
	{
		HtmlPagerAdapter adapter;
		int position;
	}

	/**
	 * Runs the model's preload off the main thread. A null model, for example after finish(), or
	 * any exception yields false, and the result reaches onPreloadDone on the main thread.
	 */
	class PreloadTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try{
				// Reading the field once means a finish() that nulls it between the check and the
				// call cannot cause a null dereference.
				HtmlReaderModel model = reader;
				return model != null && model.preload();
			}catch(Throwable t){
				t.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onPreloadDone(result);
		}
	}

	protected String title;
	protected String indexFilePath;
	protected File indexFile;
	protected Date releaseDate;
	protected long releaseDateMillis;
	protected int groupId;
	protected int issueId;

	protected Profile group;
	protected Document issue;
	protected HtmlReaderModel reader;

	protected ViewPager viewPager;
	private InputMethodManager inputManager;

	/**
	 * Non-null only between onStart and onStop, and only when a template URL exists.
	 */
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	protected String ppdUrl = null;
	protected String ppdAkamaiUrl = null;
	protected boolean ppdSecureDownload = false;

	protected Cloud cloudBookmarks;

	private int previewMaxPages = -1;

	private AlertDialog dialog = null;

	protected Stack<HistoryEntry> history = new Stack<HtmlReaderActivity.HistoryEntry>();

	/**
	 * Ensures the open is tracked at most once per activity instance.
	 */
	protected boolean opened = false;

	public int getGroupId()
	{
		return groupId;
	}

	public int getIssueId()
	{
		return this.issueId;
	}

	public boolean hasPpdTemplate()
	{
		// Either URL is enough to start page downloads.
		return this.ppdUrl != null || this.ppdAkamaiUrl != null;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		HtmlPagerAdapter adapter = getPagerAdapter();
		if(adapter == null){
			return;
		}

		// Like onStart, pages are only requested when a template URL is known: a reader opened
		// without an issue (HtmlReader.Builder.setIssue) or for one without a download URL has none.
		if(!this.hasPpdTemplate()){
			return;
		}

		// Requests the shown page and the next one; e.g. on page 4, pages 4 and 5 are requested.
		int currentPage = adapter.getCurrentPage();
		PdfPPDService.requestPages(this, this.indexFile, this.ppdAkamaiUrl, this.ppdUrl,
				this.ppdSecureDownload, new int[]{currentPage, currentPage + 1});
	}

	protected abstract HtmlReaderModel createReader(Profile group, Document issue, String indexUrl);

	@Override
	public void finish()
	{
		// The model is closed before the activity finishes, and nulling the field makes a
		// PreloadTask still running see no model.
		if(this.reader != null){
			this.reader.close();
			this.reader = null;
		}

		super.finish();
	}

	public HtmlPagerAdapter getPagerAdapter()
	{
		// Returns null until onPreloadDone attaches a page set, so callers check for null.
		return (HtmlPagerAdapter) this.viewPager.getAdapter();
	}

	public void hideKeyboard(View view)
	{
		inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public void layoutCloseReader(View v)
	{
		this.finish();
	}

	public void layoutOverlayBack(View v)
	{
		this.onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// An overlay gets the back press first, then history is popped; the activity finishes only
		// when neither applies.
		if(!this.isOverlayShowing() && !this.goBack()){
			this.finish();
		}
	}

	protected void onLoadFinished(boolean result)
	{
	}

	public boolean isOverlayShowing()
	{
		return false;
	}

	public boolean goBack()
	{
		// Passing -1 restores the position saved in the history entry.
		return this.popPage(-1);
	}

	/**
	 * Restores the most recent page set. idx is used when it lies in [0, count), otherwise the
	 * saved position; e.g. with 10 pages, idx 3 opens page 3, while idx 12 or -1 opens the saved
	 * position. Returns false when history is empty.
	 */
	public boolean popPage(int idx)
	{
		if(this.history != null && !this.history.isEmpty()){
			HtmlPagerAdapter source = null;
			if(this.viewPager.getAdapter() instanceof HtmlPagerAdapter){
				source = ((HtmlPagerAdapter) this.viewPager.getAdapter());
			}

			HistoryEntry histEntry = this.history.pop();

			HtmlPagerAdapter dest = histEntry.adapter;
			// The saved set is attached before the current one is detached, so the pager is never
			// left without an adapter in between.
			dest.attach(this.viewPager);
			dest.setPage(this.viewPager,
					(idx >= 0 && idx < dest.getCount()) ? idx : histEntry.position);

			if(source != null){
				source.detach();
			}
			return true;
		}

		return false;
	}

	/**
	 * Subclasses may override this to use another layout; returning null makes onCreate finish the
	 * activity.
	 */
	protected ViewPager initPager()
	{
		this.setContentView(R.layout.html_reader_activity);
		return findViewById(R.id.htmlViewPager);
	}

	protected void logOpened()
	{
		if(this.opened){
			return;
		}

		try{
			BaseApp.getInstance().getAnalyticsTracker().trackOpen(this.getIssueId(),
					this.getGroupId(), 0, "html");
			// The flag is set only after the tracker call succeeds, so a failed call lets a later
			// call try again; errors are swallowed.
			this.opened = true;

		}catch(Throwable t){}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		this.title = getIntent().getStringExtra("HTML_TITLE");

		if(this.title == null){
			this.title = "";
		}

		groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
		// When the extra is absent, the -1 default makes releaseDate one millisecond before the
		// epoch.
		releaseDateMillis = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
		issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
		indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
		// HTML_INDEX_FILE_PATH must be present, because new File(null) throws.
		indexFile = new File(indexFilePath);

		ppdUrl = getIntent().getStringExtra("ppdUrlTemplate");
		ppdAkamaiUrl = getIntent().getStringExtra(
				"ppdAkamaiUrlTemplate");
		ppdSecureDownload = getIntent().getBooleanExtra(
				"ppdSecureDownload", false);

		releaseDate = new Date(releaseDateMillis);

		this.previewMaxPages = getIntent().getIntExtra(
				"HTML_PREVIEW_MAX_PAGES", this.previewMaxPages);

		if(AppEnvironment.cloudEnabled){
			String cloudBookmarksJson = getIntent().getStringExtra(
					"HTML_CLOUD_BOOKMARK_JSON");
			cloudBookmarks = CloudFactory.getInstance().fromJson(cloudBookmarksJson);
		}

		// Lookup order: the profile by groupId, then the document by id within it, then by release
		// date, and finally the issue manager's document by id across all profiles.
		if(App.get() != null && App.get().getIssueManager() != null){
			if(App.get().getIssueManager().getProfiles() != null){
				group = App.get().getIssueManager().getProfile(
						groupId);

				if(group != null){
					issue = group.findDocument(issueId);

					if(issue == null){
						issue = group.getDocumentByDate(releaseDate);
					}
				}
				if(issue == null && App.get().getIssueManager() != null){
					issue = App.get().getIssueManager().findDocument(issueId);
				}
			}
		}

		// Without an issue, the activity finishes, and returning skips pager and model setup.
		if(issue == null){
			this.finish();
			return;
		}

		viewPager = this.initPager();

		if(viewPager == null){
			this.finish();
			return;
		}

		// The pager does not restore its own state; the page comes from the intent's start page
		// after preload.
		viewPager.setSaveEnabled(false);

		viewPager.addOnPageChangeListener(this);

		// The model is created and its preload started once per activity instance.
		if(this.reader == null){
			this.reader = createReader(group, issue, indexFilePath);

			new PreloadTask().execute(new Void[]{null});
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(this.history != null){
			// Detaches every saved page set; a failure on one entry is ignored, so the rest are
			// still detached.
			for(int i = 0; i < this.history.size(); i++){
				try{
					this.history.get(i).adapter.detach();
				}catch(Throwable t){}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		GlobalAppMonitor.notifyComponentStart(this);

		if(this.hasPpdTemplate()){
			// The listener is registered before the download starts, so updates from that download
			// reach this activity.
			this.ppdReceiver = PdfPPDService.registerListener(this, this.indexFile,
					this);
			PdfPPDService.startDownload(this, this.indexFile, this.ppdAkamaiUrl,
					this.ppdUrl, this.ppdSecureDownload, true);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		GlobalAppMonitor.notifyComponentStop(this);

		if(this.ppdReceiver != null){
			// Nulling the field ensures the receiver is unregistered only once.
			this.unregisterReceiver(this.ppdReceiver);
			this.ppdReceiver = null;
		}
	}

	@Override
	public void onPpdUpdate(int rangeFrom, int rangeTo, boolean[] guaranteed)
	{
		try{
			// Updates go to the page set currently attached; before preload finishes there is
			// none, and they are dropped.
			PdfPPDService.PdfPpdListener activePage = this.getPagerAdapter();

			if(activePage != null){
				activePage.onPpdUpdate(rangeFrom, rangeTo, guaranteed);
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	public void showKeyboard(View c)
	{
		inputManager.showSoftInput(c, 0);
	}

	protected void onPreloadDone(boolean success)
	{
		// The reader's first page set is shown at the page the intent asks for (0 by default).
		if(success){
			try{
				HtmlPagerAdapter adapter = this.reader.createPagerAdapter();
				adapter.attach(this.viewPager);
				adapter.setPage(this.viewPager, getIntent().getIntExtra("HTML_START_PAGE_IDX", 0));
			}catch(Throwable t){
				t.printStackTrace();
			}
		}

		try{
			// Runs whether or not preload succeeded, so an open is tracked even when no page set
			// was shown.
			this.onLoadFinished(success);

			this.logOpened();

		}catch(Throwable t){}
	}

	/**
	 * How many pages may be read without buying the issue, from HTML_PREVIEW_MAX_PAGES; -1 when
	 * there is no limit. A subclass that shows previews enforces it.
	 */
	protected int getPreviewMaxPages()
	{
		return this.previewMaxPages;
	}

}
