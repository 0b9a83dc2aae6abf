/*
 * Starts the HTML reader activity. The most recently constructed HtmlReader holds the activity
 * class, and builder() wraps an Intent for that class. The Builder fills the intent with extras
 * that HtmlReaderActivity.onCreate and onPreloadDone read back, and start() launches it.
 */
package com.obnomex.html;

import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.model.Document;

import java.io.File;

public class HtmlReader
{
	/**
	 * Set by every constructor call, so the latest reader wins; it stays null until one is
	 * constructed.
	 */
	protected static HtmlReader instance;

	private final Class<? extends HtmlReaderActivity> activityClass;

	/**
	 * The app's HTML reader, shown by activityClass; it becomes the instance that builder() uses.
	 */
	public HtmlReader(Class<? extends HtmlReaderActivity> activityClass)
	{
		this.activityClass = activityClass;
		instance = this;
	}

	public Class<? extends HtmlReaderActivity> getActivityClass()
	{
		return activityClass;
	}

	public static HtmlReader getInstance()
	{
		return instance;
	}

	public static Builder builder(Context context, File indexFile)
	{
		HtmlReader reader = instance;
		if(reader == null){
			// builder() needs an HtmlReader to have been constructed first.
			throw new IllegalStateException("HtmlReader not initialized!");
		}

		return new Builder(reader, context, indexFile);
	}

	public static class Builder
	{
		Intent intent;
		Document issue;
		Context context;

		protected Builder(HtmlReader reader, Context context, File indexFile)
		{
			this.context = context;
			this.intent = new Intent(context, reader.getActivityClass());
			// The activity rebuilds a File from this string, and it must be present because new
			// File(null) throws.
			this.intent.putExtra("HTML_INDEX_FILE_PATH", indexFile.getAbsolutePath());
		}

		public Intent getIntent()
		{
			return intent;
		}

		/**
		 * Any Throwable from startActivity, for example when no activity matches, becomes a false
		 * return instead.
		 */
		public boolean start()
		{
			try{
				context.startActivity(intent);
				return true;
			}catch(Throwable t){
				return false;
			}
		}

		public Builder setBookmarksPrefix(String tag)
		{
			// A null tag removes the extra rather than storing null.
			if(tag == null){
				intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
				return this;
			}

			intent.putExtra("HTML_BOOKMARKS_PREFFIX", tag);
			return this;
		}

		public Builder withoutPreview()
		{
			// Writes 0 to the same extra that setPreviewMaxPages writes; without the extra, the
			// activity keeps -1.
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
			return this;
		}

		public Builder setPreviewMaxPages(int max)
		{
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", max);
			return this;
		}

		public Builder setStartPage(int pageIdx)
		{
			// onPreloadDone reads this and falls back to 0 when it is absent.
			intent.putExtra("HTML_START_PAGE_IDX", pageIdx);
			return this;
		}

		/**
		 * The issue to show: its id, its profile's id, its title, its release date and the base
		 * URL of its page-by-page download.
		 */
		public Builder setIssue(Document issue)
		{
			this.issue = issue;
			// The activity reads this as ppdUrl; without it, and without an Akamai URL, no pages
			// are downloaded.
			intent.putExtra("ppdUrlTemplate", issue.getPpdUrl());
			intent.putExtra("HTML_ISSUE_ID", issue.getId());
			intent.putExtra("HTML_GROUP_ID", issue.getProfileId());
			intent.putExtra("HTML_TITLE", issue.getTitle());
			// Stored as epoch milliseconds; without it, the activity reads -1 and uses that as the
			// date.
			if(issue.getReleaseDate() != null){
				intent.putExtra("HTML_RELEASE_DATE", issue.getReleaseDate().getTime());
			}
			return this;
		}



	}


}
