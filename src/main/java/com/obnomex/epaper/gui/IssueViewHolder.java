/*
 * Binds one issue to a RecyclerView row: date, region and size text with "$b$" bold markers, a
 * cover image loaded by Glide, and badges, buy controls and download progress whose visibility
 * follows access and download state. bindIssue resolves the Issue, fills the texts, reloads the
 * cover only when a different issue is bound, and ends in updateVisibility, which reads the
 * current download state and access rights. The holder subscribes on EventBus to access updates,
 * removed zip directories and each bound issue's download event. onEvent refreshes visibility from
 * these events only while the fragment is attached. Subclasses supply the date text, the fragment
 * and click handling.
 */
package com.obnomex.epaper.gui;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.FormatUtils;
import com.obnomex.util.download.zip.ZipDownload;

public abstract class IssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener<Drawable>, EventReceiver {
	private static String boldMarker = "$b$";
	/**
	 * Each marker is paired with the next one. Both are removed and the text between them becomes
	 * bold. Example: "a $b$12$b$ z" becomes "a 12 z" with a bold span from index 2 to 4.
	 */
	public static CharSequence formatBold(String raw_message)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder(raw_message);
		int bold_start = -1;
		int bold_end = -1;
		// The search is run again on the current text after each removal, because every
		// replacement shifts the later indices.
		while((bold_start=builder.toString().indexOf(boldMarker))!=-1) {
			StyleSpan bold_style = new StyleSpan(android.graphics.Typeface.BOLD);
			builder.replace(bold_start,bold_start + boldMarker.length(),"");
			// The end index is found after the opening marker is removed, so it already refers to
			// the shortened text and can serve as the span end.
			bold_end=builder.toString().indexOf(boldMarker);
			builder.replace(bold_end,bold_end + boldMarker.length(),"");
			builder.setSpan(bold_style,bold_start,bold_end,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return builder;
	}

	protected TextView dateView;
	protected TextView regionView;
	protected ImageView coverView;
	protected View coverProgress;
	protected View updatedBadge;
	protected View earlyBadge;
	protected TextView sizeView;
	protected View downloadView;
	protected ProgressBar downloadProgress;
	protected View cancelButton;
	protected View buyButton;
	protected View buyLabel;
	protected Issue issue;
	protected ZipDownload download;
	/**
	 * Download event of the most recently bound issue. Subscriptions for issues bound earlier are
	 * not removed here; onEvent returns false for them.
	 */
	private String eventName;

	/**
	 * Listeners are attached to the row and the cover only if they are clickable in the layout.
	 * Every view lookup may return null, but bindIssue uses coverView and coverProgress without
	 * checks, so layouts need both.
	 */
	public IssueViewHolder(final View itemView){
		super(itemView);
		if(itemView.isClickable()){
			itemView.setOnClickListener(this);
		}
		dateView=itemView.findViewById(de.oblelia.epaper.R.id.issue_dateTextView);
		regionView=itemView.findViewById(de.oblelia.epaper.R.id.issue_regionTextView);
		coverView=itemView.findViewById(de.oblelia.epaper.R.id.issue_coverImageView);
		if(coverView!=null && coverView.isClickable()){
			coverView.setOnClickListener(this);
		}
		coverProgress=itemView.findViewById(de.oblelia.epaper.R.id.issue_coverProgressBar);
		updatedBadge=itemView.findViewById(de.oblelia.epaper.R.id.issue_updatedEdition);
		earlyBadge=itemView.findViewById(de.oblelia.epaper.R.id.issue_earlyEdition);
		sizeView=itemView.findViewById(de.oblelia.epaper.R.id.issue_downloadedSizeTextView);
		downloadView=itemView.findViewById(de.oblelia.epaper.R.id.issue_downloadView);
		downloadProgress=itemView.findViewById(de.oblelia.epaper.R.id.issue_downloadProgressBar);
		cancelButton=itemView.findViewById(de.oblelia.epaper.R.id.issue_downloadCancelButton);
		if(cancelButton!=null){
			cancelButton.setOnClickListener(this);
		}
		buyButton=itemView.findViewById(de.oblelia.epaper.R.id.issue_buyButton);
		if(buyButton!=null){
			buyButton.setOnClickListener(this);
		}
		buyLabel=itemView.findViewById(de.oblelia.epaper.R.id.issue_buyLabel);
		EventBus.register("evDocAccessUpdated",this);
		EventBus.register("evZipDirRemoved",this);
	}

	protected abstract String getDateText(Document document);
	protected String getSizeText(Document document)
	{
		// Puts the downloaded size, formatted by FormatUtils, into a string resource. This needs
		// getFragment() to be non-null.
		return getFragment().getString(de.oblelia.epaper.R.string.issue_downloaded_size_format,FormatUtils.formatFileSize(document.getDownloadedSize()));
	}
	protected abstract Fragment getFragment();
	/**
	 * Passed to getCoverUrl. Subclasses override it to change which cover URL is requested.
	 */
	protected boolean shouldCacheCover(Document document)
	{
		return false;
	}
	protected String getRegionText(Document document)
	{
		return document.getProfile().getName();
	}
	/**
	 * Returning false lets Glide go on with its default handling, so the error drawable set on the
	 * request is still shown. Only the spinner is hidden here.
	 */
	@Override
	public boolean onLoadFailed(GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource){
		coverProgress.setVisibility(View.GONE);
		return false;
	}
	@Override
	public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource){
		coverProgress.setVisibility(View.GONE);
		return false;
	}
	public abstract void onItemClicked(View v);
	public Document getIssue(){
		return issue;
	}

	public void bindIssue(Document document){
		// A Document that is not an Issue is looked up through the issue manager, which can yield
		// null and leads to the empty branch below.
		final Issue new_issue=document instanceof Issue?(Issue)document:App.get().getIssueManager().findIssue(document);
		// reload the cover only when a different issue is bound
		final boolean cover_changed=!(new_issue!=null && issue!=null && issue.equals(new_issue));
		issue=new_issue;
		if(issue!=null){
			// Each bind adds a subscription for the new issue's download event, and the current
			// download object is read from the same App lookup.
			eventName=App.get().getDownload(issue).getEventName();
			EventBus.register(eventName,this);
			download=App.get().getDownload(issue);

			if(dateView!=null){
				dateView.setText(formatBold(getDateText(issue)));
			}
			if(regionView!=null){
				regionView.setText(formatBold(getRegionText(issue)));
			}
			if(sizeView!=null){
				sizeView.setText(formatBold(getSizeText(issue)));
			}

			// A null old or new issue counts as changed, so the first bind always loads a cover.
			if(cover_changed){
				// Clears the recycled image first so the previous issue's cover is not shown while
				// the new one loads.
				coverView.setImageDrawable(null);
				coverView.requestLayout();
				final String cover_url=issue.getCoverUrl(shouldCacheCover(issue));

				// Glide.with(fragment) needs an attached fragment. Without one, or without a URL,
				// the spinner is hidden and the cover stays empty.
				if(cover_url!=null && cover_url.length()>0 && getFragment()!=null && getFragment().isAdded()){
					coverProgress.setVisibility(View.VISIBLE);
					if(getFragment()!=null && getFragment().getActivity()!=null && getFragment().isAdded()){
						// Puts the Glide request on the view's message queue, after the layout
						// request made just above.
						coverView.post(new Runnable(){
							@Override
							public void run(){
								try {
									// The URL is used as the cache signature, so each distinct URL
									// gets its own cache entry.
									Glide.with(getFragment())
											.load(cover_url)
											.listener(IssueViewHolder.this)
											.signature(new ObjectKey(cover_url))
											.diskCacheStrategy(DiskCacheStrategy.ALL)
											.error(de.oblelia.epaper.R.drawable.empty_cover)
											.into(coverView);
								}catch (Throwable th){
									// Falls back to the empty cover if building or starting the
									// Glide request throws.
									coverView.setImageResource(de.oblelia.epaper.R.drawable.empty_cover);
								}
							}
						});
					}
				}else{
					coverProgress.setVisibility(View.GONE);
				}
			}

		}else{
			// With no issue, the texts and cover are cleared and the spinner is left showing.
			download=null;
			if(dateView!=null){
				dateView.setText(null);
			}
			if(regionView!=null){
				regionView.setText(null);
			}
			if(sizeView!=null){
				sizeView.setText(null);
			}
			coverView.setImageDrawable(null);
			coverView.requestLayout();
			coverProgress.setVisibility(View.VISIBLE);
		}

		updateVisibility();
	}
	/**
	 * When an issue is bound, download must be non-null; bindIssue and onEvent set it together
	 * with issue.
	 */
	protected void updateVisibility(){
		if(issue!=null){
			int status=download.getState();
			boolean purchased=App.get().getAccessManager().hasAccess(issue);

			if(sizeView != null) {
				// The size is shown only for an issue the user has access to and whose download is
				// DONE.
				if (purchased && status == ZipDownload.DONE) {
					sizeView.setVisibility(View.VISIBLE);
				} else {
					sizeView.setVisibility(View.INVISIBLE);
				}
			}
			if(buyButton != null) {
				if (purchased) {
					buyButton.setVisibility(View.GONE);
				} else {
					buyButton.setVisibility(View.VISIBLE);
				}
			}
			if(buyLabel != null) {
				// Free issues hide the buy label, but the buy button depends only on access.
				if (purchased || issue.isFree()) {
					buyLabel.setVisibility(View.GONE);
				} else {
					buyLabel.setVisibility(View.VISIBLE);
				}
			}
			if(updatedBadge!=null){
				if(issue.isUpdated()){
					updatedBadge.setVisibility(View.VISIBLE);
				}else{
					updatedBadge.setVisibility(View.INVISIBLE);
				}
			}
			if(earlyBadge!=null){
				earlyBadge.setVisibility(View.INVISIBLE);
			}
			// QUEUED and LOADING show the download progress
			if(status==ZipDownload.QUEUED || status==ZipDownload.LOADING){
				if(downloadView!=null){
					downloadView.setVisibility(View.VISIBLE);
				}
				if(downloadProgress!=null){
					// getProgress is given the bar's maximum, so the returned value is already on
					// the bar's scale.
					downloadProgress.setProgress(download.getProgress(downloadProgress.getMax()));
				}
			}else{
				if(downloadView!=null){
					downloadView.setVisibility(View.INVISIBLE);
				}
				if(downloadProgress!=null){
					downloadProgress.setProgress(0);
				}
			}
		}else{
			if(updatedBadge!=null){
				updatedBadge.setVisibility(View.INVISIBLE);
			}
			if(downloadView!=null){
				downloadView.setVisibility(View.INVISIBLE);
			}
			if(downloadProgress!=null){
				downloadProgress.setProgress(0);
			}
			if(earlyBadge!=null){
				earlyBadge.setVisibility(View.INVISIBLE);
			}
			if(sizeView!=null){
				sizeView.setVisibility(View.INVISIBLE);
			}
			if(buyButton != null) {
				buyButton.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public boolean onEvent(String name,Object arg){
		if(getFragment()==null || getFragment().getActivity()==null || !getFragment().isAdded()){
			return false;
		}
		if(name!=null && name.equals("evDocAccessUpdated")){
			updateVisibility();
		}else if(name!=null && name.equals("evZipDirRemoved") && arg instanceof ZipDownload && download!=null && ((ZipDownload)arg).getKey().equals(download.getKey())){
			issue=App.get().getIssueManager().findIssue(issue);
			download=App.get().getDownload(issue);
			updateVisibility();
		}else if(name!=null && name.equals(eventName)){
			// The event for this issue's download carries the updated ZipDownload as its argument.
			download=(ZipDownload)arg;
			updateVisibility();
		}else if(name!=null && !name.equals("evZipDirRemoved")){
			// the download event of an issue bound before: false drops this subscription
			return false;
		}
		return true;
	}
	@Override
	public void onClick(View view){
		if(view==cancelButton){
			download.getTask(true).stop();
			downloadView.setVisibility(View.INVISIBLE);
		}else{
			onItemClicked(view);
		}
	}
}
