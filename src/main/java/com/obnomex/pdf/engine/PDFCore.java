/*
 * Wraps one PDF file opened through the native pdf library, which is loaded when the class
 * initialises. open takes the page count from the native side and builds a PdfPage for each page
 * from native sizes. renderPatch then draws a region of a page into a bitmap, using the native
 * selected-page path when that page was chosen with setPage. A core created with a
 * SplitPdfDocument owner holds a single page file, so its page index is forced to 0 and setPage is
 * also passed to the owner. Methods that touch native state are synchronized.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchQuery;
import com.obnomex.pdf.engine.search.SearchResult;

import java.io.File;

public class PDFCore implements Document {

	private int selectedPage = -1;

	private PdfPage[] pages;
	private int pageCount;

	private File directory;
	private String path;
	private String fileName;

	/**
	 * Derives fileName from the parent directory name up to its first dot: for a directory named
	 * 1234.x, documentId becomes 1234 and fileName 1234.pdf. documentId is static, so the latest
	 * numeric name applies to all instances, and a non-numeric name leaves it unchanged.
	 */
	public PDFCore(String path, int memoryBudget) {
		this.path = path;
		file = new File(path);
		directory = file.getParentFile();
		fileName = directory.getName();

		if (fileName.indexOf('.') > 0) {
			fileName = fileName.substring(0, fileName.indexOf('.'));
		}

		try {
			documentId = Integer.parseInt(fileName);
		} catch (Throwable e) {
		}

		fileName = fileName + ".pdf";
		this.memoryBudget = memoryBudget;
	}

	private int memoryBudget = 16;
	private SplitPdfDocument owner = null;

	/**
	 * Used for one page file of a split document; it leaves documentId untouched.
	 */
	public PDFCore(SplitPdfDocument owner, File file, int memoryBudget) {
		this.file = file;
		path = file.getAbsolutePath();
		directory = this.file.getParentFile();
		fileName = directory.getName() + ".pdf";
		this.memoryBudget = memoryBudget;
		this.owner = owner;
	}

	private long nativeHandle;

	private File file;

	public static int documentId = -1;

	private native int openFile(String filename, int memoryBudget);

	private native boolean renderSelectedPage(Bitmap bitmap, int pageX, int pageWidth, int pageY, int pageHeight,
			int patchX, int patchY);

	private native boolean renderPage(int pageNumber, Bitmap bitmap, int pageX, int pageWidth, int pageY, int pageHeight,
			int patchX, int patchY);

	private native void selectPage(int pageNumber);

	private native int getPageWidth(int pageNumber);

	private native int getPageHeight(int pageNumber);

	private native void releaseFile();

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public synchronized boolean open() {
		try {
			pageCount = openFile(path, memoryBudget);
			if (pageCount > 0) {
				pages = new PdfPage[pageCount];

				for (int i = 0; i < pageCount; i++) {
					pages[i] = new PdfPage(this, i, getPageWidth(i), getPageHeight(i));
				}

				return true;
			}

			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public synchronized void setPage(int pageIndex) {

		// The owner records the real index, while this file's only page is 0.
		if (hasOwner()) {
			owner.setPage(pageIndex);
			pageIndex = 0;
		}

		// Skips the native selection when the page is already selected; close resets selectedPage
		// to -1 so the next call selects again.
		if (selectedPage == pageIndex)
			return;

		selectPage(pageIndex);
		selectedPage = pageIndex;

	}

	@Override
	public void cancel() {
	}

	@Override
	public PdfPage[] getPages() {
		return pages;
	}

	@Override
	public synchronized boolean renderPatch(int pageIndex, Bitmap bitmap, int pageX, int pageWidth, int pageY,
			int pageHeight, int patchX, int patchY) {
		boolean result;

		long time = System.currentTimeMillis();

		if (hasOwner()) {
			pageIndex = 0;
		}

		if (pageIndex == selectedPage) {
			result = renderSelectedPage(bitmap, pageX, pageWidth, pageY, pageHeight, patchX, patchY);
		} else {
			result = renderPage(pageIndex, bitmap, pageX, pageWidth, pageY, pageHeight, patchX, patchY);
		}

		time = System.currentTimeMillis();

		return result;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public synchronized void close(boolean keepInCache) {

		if (keepInCache)
			return;

		releaseFile();

		pages = null;
		pageCount = -1;
		selectedPage = -1;
	}

	@Override
	public File getDirectory() {
		return directory;
	}

	static {
		System.loadLibrary("pdf");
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

	public boolean hasOwner() {
		return owner != null;
	}

	@Override
	public SearchResult findText(String text, SearchQuery query) {
		return null;
	}
}
