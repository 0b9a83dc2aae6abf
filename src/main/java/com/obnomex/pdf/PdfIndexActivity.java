/*
 * Shows a grid of thumbnails for the pages of the running reader and hands the chosen page back as
 * the activity result. onCreate takes the pages and label formats from the reader instance and
 * attaches an IndexAdapter, whose recycled cells each carry an ItemViewHolder that marks bookmarks
 * and the current page and fetches a thumbnail from the reader's renderer. While started with PPD
 * enabled, a registered receiver refreshes the whole grid when pages finish rendering. A tap
 * returns the cell position plus one; back or the close button returns RESULT_CANCELED.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.string.StringResources;
import de.oblelia.epaper.R;
import com.obnomex.pdf.engine.PageRenderer.RenderResult;
import com.obnomex.pdf.engine.PdfPage;

public class PdfIndexActivity extends PdfReaderBaseActivity implements //.
								   AdapterView.OnItemClickListener, PdfPPDService.PdfPpdListener {
	
	public static final String TAG = 	PdfThumbAdapter.class.getSimpleName();
	
	IndexAdapter adapter;
	
	private PdfReaderActivity readerActivity;
	protected PdfPage[] pages;
	
	protected String singlePageFormat;
	protected String doublePageFormat;
	
	
	protected GridView gridView; 
	
	public void close() {
		this.finish();
		this.overridePendingTransition(0, R.anim.slide_out);		
	}
	
	protected IndexAdapter createAdapter() {
		return new IndexAdapter();
	}
	
	protected ItemViewHolder createViewHolder(View contentView) {
		return new ItemViewHolder(contentView);
	}
	
	
	/**
	 * An array of length one uses the single format; any other length uses the first two entries,
	 * so an empty array fails with an index exception.
	 */
	public String formatPageLabel(int[] pnum) {
		if(pnum.length == 1) {
			return String.format(singlePageFormat, pnum[0]);
		} else {
			return String.format(doublePageFormat, pnum[0], pnum[1]);
		}
	}
	
	
	//Layout callbacks:  
	public void layoutCloseIndex(View bt) {
		this.setResult(RESULT_CANCELED);
		close();
	}
	
	protected boolean isPageBookmarked(PdfPage page) {
		return PdfReaderActivity.getInstance().isBookmarked(page);	
	}
	
	/**
	 * A double-page view holds two indices in currentPages, so either entry marks the page as
	 * current.
	 */
	protected boolean isCurrentPage(PdfPage page) {
		if(currentPages == null) return false;
		if(currentPages[0] == page.getIndex()) return true;
		if(currentPages.length > 1 && currentPages[1] == page.getIndex()) return true;
		
		return false;
	}
	
	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_reader_index_activity);
		
		readerActivity = PdfReaderActivity.getInstance();
		// The grid shows the pages of a running reader; without one there is nothing to show.
		if(readerActivity == null || readerActivity.getPages() == null) {
			finish();
			return;
		}
		singlePageFormat = readerActivity.getString(StringResources.pdf_singlePageFormat);
		doublePageFormat = readerActivity.getString(StringResources.pdf_doublePageFormat);
		
		pages = readerActivity.getPages();
		
		gridView = findViewById(R.id.pdfIndexGrid);
		adapter = createAdapter();
		gridView.setAdapter(adapter);
		// currentPages[0] is passed as a grid position, which matches because cell positions
		// follow the order of the pages array.
		if(currentPages != null && currentPages.length > 0)
			gridView.setSelection(currentPages[0]);
		
		gridView.setOnItemClickListener(PdfIndexActivity.this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Adding one keeps position 0 from returning 0, the value of RESULT_CANCELED, so the
		// caller can tell a pick from a cancel.
		PdfIndexActivity.this.setResult(pos + 1);
		close();
	}
	
	
	
	/** ------------------------------------------- *
	 *	Rendering callbacks:
	 *---------------------------------------------**/
	@Override
	protected void onStart() {
		super.onStart();
		if(!isPpdEnabled())
			return;
		String serviceUrl = getServiceUrl();
		
		// The receiver is kept so onStop can unregister it.
		ppdReceiver = PdfPPDService.registerListener(this, serviceUrl, this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(ppdReceiver != null) {
			unregisterReceiver(ppdReceiver);
			// Clearing the field means a later onStop without a new onStart does not unregister
			// the receiver a second time.
			ppdReceiver = null;
		}
	}

	@Override
	public void onPagesRendered(int first, int last, boolean[] validPages) {
		// The callback may arrive off the UI thread, and adapter changes must run on it; the
		// refresh rebinds visible cells, which picks up newly rendered thumbnails.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		});
	}
	
	/** ------------------------------------------- *
	 * BaseAdapter impl:
	 *---------------------------------------------**/

	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

	protected class IndexAdapter extends BaseAdapter 
		{

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Object getItem(int index) {
			// The click handler uses only the position, so no item object or id is needed.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// A new cell is inflated only when no recycled view is offered; the holder rides in
			// the view's tag so reuse skips the lookups.
			if(convertView == null) {
				convertView = LayoutInflater.from(PdfIndexActivity.this.getBaseContext()).inflate(
												R.layout.pdf_index_item, parent, false);
				holder = createViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			holder.bind(pages[position], position);
			return convertView;
		}
		
	}
	
	
	
	protected class ItemViewHolder implements PageRenderListener {
		TextView titleText;
		ImageView coverImage;
		View bookmarkMark;
		View coverContainer;
		
		PdfPage page;
		
		public ItemViewHolder(View contentView) {
			titleText = contentView.findViewById(R.id.pdfIndexItemTitleText);
			coverImage = contentView.findViewById(R.id.pdfIndexCoverImageView);
			bookmarkMark = contentView.findViewById(R.id.pdfIndexBookmarkMark);
			coverContainer = contentView.findViewById(R.id.pdfIndexCoverContainer);
		}
		
	
		public void bind(PdfPage p, int number) {
			// The bound page is remembered so a late render for a page this recycled cell no
			// longer shows can be ignored.
			this.page = p;

			if(isPageBookmarked(p)) {
				bookmarkMark.setVisibility(View.VISIBLE);
			} else {
				bookmarkMark.setVisibility(View.INVISIBLE);
			}
			coverContainer.setBackgroundColor(isCurrentPage(p) ? getResources().getColor(R.color.pdf_page_thumb_curr_mark) : Color.TRANSPARENT);

	
			titleText.setText(formatPageLabel(p.getPageNumbers()));
			
			// A result with a bitmap is shown at once; otherwise the old image of a reused cell is
			// cleared and the bitmap arrives later through onThumbRendered.
			RenderResult res = PdfReaderActivity.getInstance().getPageRenderer().getThumbnail(number, this);
			if(res == null || res.getBitmap() == null) {
				coverImage.setImageBitmap(null);
			} else {
				coverImage.setImageBitmap(res.getBitmap());
			}
		}
		
		@Override
		public void onThumbRendered(final RenderResult res, boolean scaled){
			// The render callback may run off the UI thread, so the bitmap is set through post on
			// the image view.
			if(page.getIndex() == res.getPageIndex() && res.getBitmap() != null) {
				coverImage.post(new Runnable() {
					public void run() {
						coverImage.setImageBitmap(res.getBitmap());
					}
				});
			}
		}
	}

}
