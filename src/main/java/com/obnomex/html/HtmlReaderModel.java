package com.obnomex.html;

/**
 * Reader state for one issue, returned by createReader. The activity preloads it in the
 * background, then shows the first page set it makes, and closes it when the reader finishes.
 */
public abstract class HtmlReaderModel
{
	/**
	 * Reads what the reader needs before it can show the issue (runs in the background); false
	 * when the issue cannot be shown.
	 */
	public abstract boolean preload();

	/** The first page set of the issue, after a successful preload. */
	public abstract HtmlPagerAdapter createPagerAdapter();

	/** The reader is finishing; releases what the model holds. */
	public abstract void close();
}
