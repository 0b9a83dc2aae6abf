/*
 * A set of pages that the reader attaches to its ViewPager, restores from history, and forwards
 * page download updates to.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener, PdfPPDService.PdfPpdListener
{
	public void attach(ViewPager pager);

	public void detach();

	public int getCurrentPage();

	public int getCount();

	void setPage(ViewPager pager, int currentPage);
}
