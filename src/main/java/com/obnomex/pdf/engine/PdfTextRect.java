/*
 * Holds the bounds of one run of page text in page units, together with the page size and the
 * run's offset in the page text, and draws a highlight over part of that run.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {

	public String text;
	public float pageWidth, pageHeight;
	public int startIndex;
	
	public PdfTextRect(String text, 
			int startIndex, 
			float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		set(left, top, right, bottom);
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.text = text;
		this.startIndex = startIndex;
	}
	
	
	/**
	 * Scales so the page fits width x height and assumes equal width per character. Example: page
	 * 600x800 in 300x400 gives scale 0.5; a 10-character run from 100 to 300 maps to 50..150, and
	 * start 2, end 5 narrow it to 70..100 before dx is added.
	 */
	public void drawHighlight(Canvas canvas, Paint paint, int start, int end, float width, float height, float dx, float dy) {
		float scale = 1f / Math.min(pageHeight / height, pageWidth / width);
		
		float l = dx + left * scale;
		float t = dy + top * scale;
		float r, b;
		
		
		r = dx + left * scale + width() * scale;
		b = dy + top * scale + height() * scale;
		
		float wpc =  ((r - l) / text.length());
		
		l = start > 0 && start < text.length() ? l + start * wpc : l;
		r = end < text.length() && end > start ? r + (end - text.length()) * wpc : r;
		
		canvas.drawRect(
				l, 
				t, 
				r, 
				b, 
				paint);
	}
	
	public int endIndex() {
		return startIndex + text.length();
	}
	
	@Override
	public String toString() {
		return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left="
				+ left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
	}

	

}
