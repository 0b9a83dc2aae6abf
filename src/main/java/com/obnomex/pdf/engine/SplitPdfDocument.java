package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.SearchQuery;
import com.obnomex.pdf.engine.search.SearchResult;

import java.io.File;

/*
 * A document composed of many single-page PDF files that are stitched 
 * together, so only a fixed number of pages is kept open in memory.
 * */
public class SplitPdfDocument implements Document {

	private PdfPage[] pages;

	private int pageCount;

	private File directory;
	private String path;
	private String fileNamePattern;

	private PdfFile pdfFile;
	private LruCache<Integer, PDFCore> pageCache;
	private SparseArray<PDFCore> coreByIndex;

	private int[] recentPages;

	private int nextSlot = 0;
	private boolean[] validPages;

	public SplitPdfDocument(File directory) {
		recentPages = new int[3];
		this.coreByIndex = new SparseArray<PDFCore>();

		for (int i = 0; i < recentPages.length; i++) {
			recentPages[i] = -1;
		}

		this.directory = directory;
		path = this.directory.getAbsolutePath();
		// Page files are numbered from 1, as the download names them: index 0 gives
		// "page_1.pdf".
		fileNamePattern = "page_%d.pdf";
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public boolean open() {
		try {
			pdfFile = new PdfFile(directory);

			if (pdfFile == null)
				return false;

			pageCount = pdfFile.getPageCount();

			if (pageCount <= 0)
				return false;

			pages = new PdfPage[pageCount];

			for (int i = 0; i < pageCount; i++) {
				PdfFile.PageInfo pi = pdfFile.getPageInfo(i);
				pages[i] = new PdfPage(this, i, pi.getSize().width(), pi.getSize().height());
			}

			// At most 4 cores stay open, and evicted cores are closed natively. They remain in
			// coreByIndex and are reopened on their next use.
			pageCache = new LruCache<Integer, PDFCore>(4) {

				@Override
				protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
					if (evicted) {
						oldValue.close(false);
					}
				}

			};

			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * A ring buffer of the last three distinct pages. A page already listed is not added again.
	 */
	@Override
	public void setPage(int pageIndex) {
		boolean exists = false;
		for (int i = 0; i < recentPages.length; i++) {
			if (recentPages[i] == pageIndex)
				exists = true;
		}
		if (!exists) {
			recentPages[nextSlot] = pageIndex;
			nextSlot = (nextSlot + 1) % recentPages.length;
		}
	}

	@Override
	public void cancel() {
	}

	@Override
	public PdfPage[] getPages() {
		return pages;
	}

	@Override
	public boolean renderPatch(int pageIndex, Bitmap bitmap, int pageX, int pageWidth, int pageY, int pageHeight,
			int patchX, int patchY) {
		// Pages are rendered through the per-page PDFCore returned by getCore.
		throw new IllegalStateException("should not ever get in here..");
	}

	@Override
	public SearchResult findText(String text, SearchQuery query) {
		return null;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void close(boolean keepCoresInMemory) {

		if (keepCoresInMemory) {
			return;
		}

		// Evicting closes the open cores natively (see entryRemoved in open).
		if (pageCache != null)
			pageCache.evictAll();

		pages = null;
		path = null;
		pageCount = -1;
	}

	@Override
	public File getDirectory() {
		return directory;
	}

	@Override
	public boolean needsPassword() {
		return false;
	}

	@Override
	public PdfPage getPage(int index) {
		if (pages == null)
			return null;
		return pages[index];
	}

	public int getPageRotation(int pageIndex) {

		if (pageIndex < 0 || pageIndex >= pdfFile.pageCount)
			return -1;

		PdfFile.PageInfo pi = pdfFile.getPageInfo(pageIndex);
		if (pi != null)
			return pi.getRotation();
		else
			return -1;
	}

	public synchronized Document getCore(int pageIndex) {

		/* always keep pages used recently around */
		for (int i = 0; i < recentPages.length; i++)
			pageCache.get(recentPages[i]);

		PDFCore core = pageCache.get(pageIndex);
		if (core != null)
			return core;

		core = coreByIndex.get(pageIndex);

		if (core == null) {
			try {
				File pageFile = fileForPage(pageIndex);
				if (pageFile == null)
					return null;

				core = new PDFCore(this, pageFile, 16);
				coreByIndex.put(pageIndex, core);
			} catch (Throwable e) {
				core = null;
			}
		}

		if (core == null)
			return null;

		// A core leaves the cache here without eviction, so entryRemoved does not close it. That
		// is why a failed open is closed explicitly below.
		pageCache.put(pageIndex, core);

		if (core.open())
			return core;

		core.close(false);
		pageCache.remove(pageIndex);
		return null;
	}

	public File fileForPage(int pageIndex) {
		File file;
		boolean exists;

		synchronized (this) {
			// Once valid pages are set, pageIndex must be within that array.
			if (validPages != null && !validPages[pageIndex])
				return null;

			file = new File(directory, String.format(fileNamePattern, pageIndex + 1));
			exists = file.exists();
		}

		if (exists)
			return file;
		return null;
	}

	public boolean isPageValid(int pageIndex) {
		if (validPages == null)
			return false;

		if (pageIndex < 0 || pageIndex >= validPages.length)
			return false;

		return validPages[pageIndex];
	}

	/**
	 * The array is sized by the first call. Later arrays must not be longer, and a shorter one
	 * leaves the tail unchanged.
	 */
	public synchronized void setValidPages(boolean[] pages) {

		if (validPages == null)
			validPages = new boolean[pages.length];

		System.arraycopy(pages, 0, validPages, 0, pages.length);
	}

}
