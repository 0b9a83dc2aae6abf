/*
 * Shows the pages of a PageSource as a horizontal strip of images. It is either clipped to the
 * source's own bounds on the page, or covers the whole canvas with a dimmed backdrop, a close
 * button and one dot per page. Each draw call resizes this rect, then renders the centred page and
 * its neighbours through the container's tile manager. Page i is laid out i widths to the right,
 * and the strip is shifted left by scrollOffset. onScroll moves scrollOffset directly during a
 * drag; onSwipe moves currentIndex, and after endDrag each draw eases toward that page and reports
 * whether another frame is needed.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import de.oblelia.epaper.R;

import com.obnomex.p4p.media.source.MultiFileSource;
import com.obnomex.p4p.media.source.PageSource;
import com.obnomex.p4p.media.source.SingleFileSource;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.PhotoDescriptionBuilder;

import java.io.File;

/**
 * Photo gallery layout that can be rendered inline or full screen
 */
@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {

	private static Paint 							sharedPaint;
	/**
	 * Gallery stored through setCurrent; nothing else in this class assigns it, so getCurrent
	 * returns null until a caller stores one.
	 */
	private static GalleryRect current;

	
	static Paint defaultPaint = new Paint();

	private PageSource source;
	private boolean fullScreen;
	
	
	/**
	 * One file per page slot. Its length picks the draw path (nothing, a single page, or a
	 * scrolling strip) and bounds currentIndex and the scroll range.
	 */
	private File[] files = new File [0];
	/**
	 * Caption bitmaps by page index, rendered lazily by loadBitmap and released by recycleBitmaps;
	 * stays null until setSource recognises the source type.
	 */
	private Bitmap[] bitmaps = null;
	/**
	 * Caption keys by page index; a null entry means the page has no caption, which holds for
	 * every single-file source because its array is created with a null entry.
	 */
	private String[] pageKeys = new String[0];
	private String[] pageTags = new String[0];

	private RectF pageRect = new RectF();
	private RectF captionRect = new RectF();
	private RectF bitmapBounds = new RectF();
	private Rect sourceRect = new Rect();

	private int currentIndex = 0;

	/**
	 * Horizontal shift of the strip in pixels. Page i is placed i widths right of left, so an
	 * offset of currentIndex * width shows that page in place; scrollTarget is where the offset is
	 * heading.
	 */
	private float 	scrollOffset = 0, scrollTarget;
	private boolean isDragging = false;	
	/**
	 * width() is zero until draw has sized this rect, so the starting offset for currentIndex is
	 * computed on the first draw rather than in the constructor.
	 */
	private boolean needsInit = true;
	/**
	 * Canvas size from the previous frame, used to notice a resize in full-screen mode.
	 */
	private int lastCanvasWidth, lastCanvasHeight;

	Matrix matrix = new Matrix();

	private int closeBtnMargin;
	private Bitmap closeButton;
	private Bitmap[] indicators;
	private int marginTop;
	private int marginBottom;

	/**
	 * Returns the caption for a page, rendering it on first request at the width of pageArea and
	 * caching it. Later calls reuse the cached bitmap even if the width has changed, until
	 * recycleBitmaps clears the slot. Requires bitmaps to have been allocated by setSource.
	 */
	private Bitmap loadBitmap(int index, RectF pageArea) {
		if (bitmaps[index] == null && pageKeys[index] != null) {
			PhotoDescriptionBuilder builder = 
					PdfReaderActivity.getInstance().getPhotoDescription(source);
			builder.setWidth((int) pageArea.width());

			bitmaps[index] = builder.render(pageKeys[index]);
		}
		return bitmaps[index];
	}

	
	/**
	 * Reads the close-button margin, the vertical margins and the shared close and dot bitmaps
	 * through PdfReaderActivity.getInstance(), so that activity instance must be available when a
	 * gallery is built.
	 */
	public GalleryRect(boolean fullScreen, PageSource source) {
		this.fullScreen = fullScreen;
		setSource(source);
		closeBtnMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(
				R.dimen.pdfGalleryCloseBtnMargin);
		
		marginTop = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(
				R.dimen.pdfGalleryLandscapeVerticalMarginTop );
		marginBottom = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(
				R.dimen.pdfGalleryLandscapeVerticalMarginBottom );
		closeButton = PdfReaderActivity.getInstance().getCloseButtonBitmap(source);
		indicators = PdfReaderActivity.getInstance().getMediaDotBitmaps(source);
	}

	/**
	 * Same as the two-argument form but starts on defaultIndex. setSource runs first so
	 * files.length is known; an index outside 0..length-1 is ignored and the gallery starts on
	 * page 0.
	 */
	public GalleryRect(boolean fullScreen, PageSource source, int defaultIndex) {
		this.fullScreen = fullScreen;
		setSource(source);
		if (defaultIndex >= 0 && defaultIndex < files.length) {
			currentIndex = defaultIndex;
		}
		
		closeBtnMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(
				R.dimen.pdfGalleryCloseBtnMargin);
		marginTop = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(
				R.dimen.pdfGalleryLandscapeVerticalMarginTop );
		marginBottom = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(
				R.dimen.pdfGalleryLandscapeVerticalMarginBottom );
		closeButton = PdfReaderActivity.getInstance().getCloseButtonBitmap(source);
		indicators = PdfReaderActivity.getInstance().getMediaDotBitmaps(source);
	}
	
	public static GalleryRect getCurrent() {
		return current;
	}

	/**
	 * Fits bmp inside this rect keeping its aspect ratio, then centres it in slot offset. Example:
	 * a 1000x500 rect (ratio 2) and an 800x200 bitmap (ratio 4) is width-bound, so pageRect
	 * becomes 1000x250 with dy = 125 and dx = 0; for slot 2 it is shifted a further 2000 right.
	 */
	protected void fitPageRect(int offset, Bitmap bmp) {
		/** Fit the main rect into this **/
		if ((float) bmp.getWidth() / bmp.getHeight() > width() / height()) {
			pageRect.set(left, top, left + width(), top + width() * bmp.getHeight() / bmp.getWidth());
		} else {
			pageRect.set(left, top, left + height() * bmp.getWidth() / bmp.getHeight(), top + height());
		}

		/** Center the rect in this **/
		float dy = (height() - pageRect.height()) / 2;
		float dx = Math.abs(pageRect.width() - width()) / 2;

		pageRect.offset(dx + offset * width() - .5f, dy - .5f);
	}

	/**
	 * Fits the page and its caption, stacked, as one block, with the caption scaled to the page
	 * bitmap's width. Example: page 800x600 and caption 400x100 give ratio 200 and an 800x800
	 * block; in a 1000x500 rect it is height-bound, so the block is 500x500 with dx = 250, and the
	 * split gives the page the top 375 pixels and the caption the bottom 125.
	 */
	protected void layoutCaption(int index, Bitmap bmp, Bitmap caption) {
		float ratio = caption.getHeight() * bmp.getWidth() / caption.getWidth();
		
		bitmapBounds.set(0, 0, bmp.getWidth(),	bmp.getHeight() + ratio);
		if (bitmapBounds.width() / bitmapBounds.height() > width() / height()) {
			pageRect.set(
					left, 
					top, 
					left + width(), 
					top + bitmapBounds.height() * width() / bitmapBounds.width()
					);
		} else {
			pageRect.set(
					left, 
					top, 
					left + bitmapBounds.width() * height() / bitmapBounds.height(),
					top + height()
					);
		}

		/** Center the rect in this **/
		float dy = (height() - pageRect.height()) / 2;
		float dx = Math.abs(pageRect.width() - width()) / 2;

		pageRect.offset(dx + index * width() - .5f, dy - .5f);
		
		
		captionRect.set(pageRect);
		
		// Splits the block at the page bitmap's share of the combined height; pageRect keeps only
		// the top part, so the close button drawn later lands on the page rather than the caption.
		captionRect.top = pageRect.top + pageRect.height() * bmp.getHeight() / (bmp.getHeight() + ratio);
		pageRect.bottom = captionRect.top;
	}
	
	/**
	 * Nulls each slot before recycling it, so a later draw makes loadBitmap render the caption
	 * again instead of drawing a recycled bitmap.
	 */
	public void recycleBitmaps() {
		try {
			if (bitmaps != null) {
				for (int i = 0; i < bitmaps.length; i++) {
					if (bitmaps[i] != null) {
						Bitmap bmp = bitmaps[i];
						bitmaps[i] = null;
						
						bmp.recycle();
					}
				}
			}
		} catch (Throwable e) { }
	}
	
	/**
	 * Renders one frame and advances the scroll animation by one step. Returns true when
	 * scrollOffset had not reached scrollTarget at the start of the step, telling the caller to
	 * draw again.
	 */
	public boolean draw(Canvas canvas, PdfView container) {
		boolean sizeChanged = false;
		// Paired with the final restore so the clip set below does not outlast this call.
		canvas.save();
		
		/** Detect canvas size changes **/
		if (lastCanvasWidth != canvas.getWidth() || lastCanvasHeight != canvas.getHeight()) {
			sizeChanged = true;
		} 
		
		// In full screen this rect becomes the canvas bounds less the top and bottom margins,
		// which leaves the bottom margin free for the page dots.
		if (fullScreen) {
			canvas.clipRect(
					0, 
					0, 
					canvas.getWidth(),
					canvas.getHeight()
					);
			
			set(canvas.getClipBounds());
			
			top += marginTop;
			bottom -= marginBottom;
			
			// Dims whatever is already on the canvas behind the gallery.
			canvas.drawARGB(100, 0, 0, 0);
		} else {
			/** Inline, only a change of our region counts **/
			sizeChanged = source.getBounds().width() != width() || source.getBounds().height() != height();
			
			set(source.getBounds());
			canvas.clipRect(this);
		}

		// Recorded after the comparison above, so the next frame is compared against this one.
		lastCanvasWidth = canvas.getWidth(); 
		lastCanvasHeight = canvas.getHeight();
		
		/** Set these as we don't know canvas size until here **/
		if (needsInit) {
			needsInit = false;
			scrollOffset = scrollForCurrent();
			scrollTarget = scrollForCurrent();
		}
		
		// With no files only the backdrop, in full screen, is drawn.
		if (files == null || files.length == 0) {
			// nothing to draw
		} else if (files.length == 1) {
			// A single page never scrolls, so it is laid out in slot 0 with no translation and no
			// dots.
			TileManager.RenderResult result = container.getTileManager().renderPage(
					files[0], 
					source.getRenderKey(), 
					container.getCanvasRect().width(), 
					container.getCanvasRect().height(), 
					container
					);
			
			// When the tile manager returns no result, nothing is drawn for that page in this
			// frame.
			if (result != null) {
				fitPageRect(0, result.getBitmap());
				
				Bitmap captionBitmap = loadBitmap(0, pageRect);
				Bitmap renderedBitmap;
				RectF targetRect;
				Rect bitmapRect;
				
				
				// Captions appear only in full screen: the page bitmap fills the upper part and
				// the caption, copied from its full bounds via the reused sourceRect, fills the
				// part below.
				if (captionBitmap != null && fullScreen) {
					layoutCaption(0, result.getBitmap(), captionBitmap);
					
					canvas.drawBitmap(
							result.getBitmap(), 
							result.getRect(), 
							pageRect, sharedPaint
							);
					
					renderedBitmap = captionBitmap;
					targetRect = captionRect;
					
					bitmapRect = sourceRect;
					bitmapRect.set(
							0, 
							0, 
							renderedBitmap.getWidth(),
							renderedBitmap.getHeight()
							);
					
				} else {
					renderedBitmap = result.getBitmap();
					targetRect = pageRect;
					bitmapRect = result.getRect();
				}
				
				
				canvas.drawBitmap(
						renderedBitmap, 
						bitmapRect, 
						targetRect, sharedPaint
						);

				// The close button sits in the top-right corner of the page image, inset by
				// closeBtnMargin from the top and right edges.
				if (fullScreen) {
					canvas.drawBitmap(
							closeButton, 
							pageRect.right - closeBtnMargin - closeButton.getWidth(), 
							pageRect.top + closeBtnMargin, 
							sharedPaint
							);
				}
			}
		} else {
			canvas.save();
			
			// The centred page follows the live scroll position, not currentIndex, so a drag shows
			// the page under it. Overscroll can push it out of range: width 1000, offset 2500 and
			// three files give 3, clamped to 2.
			int index = indexAtScroll();
			
			if (index >= files.length) {
				index = files.length - 1;
			}
			
			if (index < 0) {
				index = 0;
			}
			
			// Re-derived every frame from currentIndex, so after a drag that ends without a swipe
			// the strip eases back to the current page.
			scrollTarget = scrollForCurrent();
			if (sizeChanged) {
				/** Jump straight to the target after a size change **/
				scrollOffset = scrollTarget; 
				
			}
			
			canvas.translate(-scrollOffset, 0);

			// The previous and next pages are rendered so they show while the strip moves between
			// slots; the centred page is drawn last, on top of them.
			if (index > 0) {
				TileManager.RenderResult result;
				
				result = container.getTileManager().renderPage(
						files[index - 1], 
						source.getRenderKey(), 
						container.getCanvasRect().width(), 
						container.getCanvasRect().height(), 
						container
						);
				
				if (result != null) {
					fitPageRect(index - 1, result.getBitmap());
					
					Bitmap captionBitmap = loadBitmap(index - 1, pageRect);
					Bitmap renderedBitmap;
					RectF targetRect;
					Rect bitmapRect;
					
					
					if (captionBitmap != null && fullScreen) {
						layoutCaption(index - 1, result.getBitmap(), captionBitmap);
						
						canvas.drawBitmap(
								result.getBitmap(), 
								result.getRect(), 
								pageRect, sharedPaint
								);
						
						renderedBitmap = captionBitmap;
						targetRect = captionRect;
						
						bitmapRect = sourceRect;
						bitmapRect.set(
								0, 
								0, 
								renderedBitmap.getWidth(),
								renderedBitmap.getHeight()
								);
						
					} else {
						renderedBitmap = result.getBitmap();
						targetRect = pageRect;
						bitmapRect = result.getRect();
					}
					
					
					canvas.drawBitmap(
							renderedBitmap, 
							bitmapRect, 
							targetRect, sharedPaint
							);

					if (fullScreen) {
						canvas.drawBitmap(
								closeButton, 
								pageRect.right - closeBtnMargin - closeButton.getWidth(), 
								pageRect.top + closeBtnMargin, 
								sharedPaint
								);
					}
				}
			} 
			
			if (index < files.length - 1) {
				TileManager.RenderResult result;
				
				result = container.getTileManager().renderPage(
						files[index + 1], 
						source.getRenderKey(), 
						container.getCanvasRect().width(), 
						container.getCanvasRect().height(), 
						container
						);
				
				if (result != null) {
					fitPageRect(index + 1, result.getBitmap());
					
					Bitmap captionBitmap = loadBitmap(index + 1, pageRect);
					Bitmap renderedBitmap;
					RectF targetRect;
					Rect bitmapRect;
					
					
					if (captionBitmap != null && fullScreen) {
						layoutCaption(index + 1, result.getBitmap(), captionBitmap);
						
						canvas.drawBitmap(
								result.getBitmap(), 
								result.getRect(), 
								pageRect, sharedPaint
								);
						
						renderedBitmap = captionBitmap;
						targetRect = captionRect;
						
						bitmapRect = sourceRect;
						bitmapRect.set(
								0, 
								0, 
								renderedBitmap.getWidth(),
								renderedBitmap.getHeight()
								);
						
					} else {
						renderedBitmap = result.getBitmap();
						targetRect = pageRect;
						bitmapRect = result.getRect();
					}
					
					
					canvas.drawBitmap(
							renderedBitmap, 
							bitmapRect, 
							targetRect, sharedPaint
							);

					if (fullScreen) {
						canvas.drawBitmap(
								closeButton, 
								pageRect.right - closeBtnMargin - closeButton.getWidth(), 
								pageRect.top + closeBtnMargin, 
								sharedPaint
								);
					}
				}
			}
			
			{
				TileManager.RenderResult result;
				
				result = container.getTileManager().renderPage(
						files[index], 
						source.getRenderKey(), 
						container.getCanvasRect().width(), 
						container.getCanvasRect().height(), 
						container
						);
				
				if (result != null) {
					fitPageRect(index, result.getBitmap());
					
					Bitmap captionBitmap = loadBitmap(index, pageRect);
					Bitmap renderedBitmap;
					RectF targetRect;
					Rect bitmapRect;
					
					
					if (captionBitmap != null && fullScreen) {
						layoutCaption(index, result.getBitmap(), captionBitmap);
						
						canvas.drawBitmap(
								result.getBitmap(), 
								result.getRect(), 
								pageRect, sharedPaint
								);
						
						
						renderedBitmap = captionBitmap;
						targetRect = captionRect;
						
						bitmapRect = sourceRect;
						bitmapRect.set(
								0, 
								0, 
								renderedBitmap.getWidth(),
								renderedBitmap.getHeight()
								);
						
					} else {
						renderedBitmap = result.getBitmap();
						targetRect = pageRect;
						bitmapRect = result.getRect();
					}

					
					canvas.drawBitmap(
							renderedBitmap, 
							bitmapRect, 
							targetRect, sharedPaint
							);

					if (fullScreen) {
						canvas.drawBitmap(
								closeButton, 
								pageRect.right - closeBtnMargin - closeButton.getWidth(), 
								pageRect.top + closeBtnMargin, 
								sharedPaint
								);
					}
				}
			}
			
			// Undoes the translation so the dots stay fixed while the pages scroll.
			canvas.restore();
			
			// indicators[1] marks the centred page and indicators[0] every other one, so at least
			// two dot bitmaps are needed.
			if (files.length > 1 && fullScreen) {
				int indiWidth = indicators[0].getWidth();
				int indiHeight = indicators[0].getHeight();
				int padding = marginBottom >> 1;
				
				// These locals shadow the rect's top and left. bottom already excludes
				// marginBottom, so bottom + marginBottom / 2 is the middle of the free band, and
				// the dot is centred on it vertically.
				float top = bottom + padding - (indiHeight >> 1);
				
				float left;
				// Example: three 20-pixel dots with padding 10 need 3 * 20 + 2 * 10 = 80 pixels,
				// centred by starting at (width - 80) / 2.
				int totalWidth = files.length * indiWidth + padding * (files.length - 1);
				
				left = (width() - totalWidth) / 2;
				
				for (int i = 0; i < files.length; i++) {
					canvas.drawBitmap(
							indicators[i == index ? 1 : 0], 
							left, 
							top, 
							sharedPaint
							);
					
					left += indiWidth + padding;
				}
			}
		}

		canvas.restore();

		// Taken before the animation step, so the frame that snaps to the target still asks for
		// one more redraw.
		boolean isRedrawRequired = scrollOffset != scrollTarget;

		/** Animates when user isn't dragging **/
		if (!isDragging) {
			// Moves 20 percent of the remaining gap per frame and snaps once the gap is under 1
			// percent of the width. Example: width 1000, offset 0 and target 1000 give 200, 360,
			// 488 and so on until the gap falls below 10.
			float distance = scrollTarget - scrollOffset;
			scrollOffset += distance * .2;

			if (Math.abs(distance) < width() * .01) {
				scrollOffset = scrollTarget;
			}
		}

		return isRedrawRequired;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}
	
	/**
	 * Rounds scrollOffset to the nearest page. Example: width 1001 gives pageSpan 1000, and offset
	 * 2600 gives page 2 with remainder 600 > 500, so the result is 3. Negative offsets truncate
	 * toward zero, so -400 gives 0. A rect of width 2 or less counts as pageSpan 1.
	 */
	private int indexAtScroll() {
		int offset = (int) scrollOffset;
		int pageSpan = Math.max(1, (int) width() - 1);
		int page = offset / pageSpan;
		int remainder = offset % pageSpan;
		
		if (remainder > (pageSpan >> 1)) {
			return page + 1;
		} else {
			return page;
		}
	}
	
	private float scrollForCurrent() {
		return currentIndex * width();
	}
	
	private float maxScroll() {
		// Overscroll stops half a page past either end. Example: width 1000 and three files allow
		// offsets from -500 to 2500.
		return 0.5f * width() + width() * (files.length - 1);
	}
	
	private float minScroll() {
		return width() * -.5f;
	}

	/**
	 * Ends drag mode; from the next draw on, scrollOffset is animated toward scrollTarget instead
	 * of staying where the drag left it.
	 */
	public void endDrag() {
		isDragging = false;
	}
	
	/**
	 * dx and dy are added to the event position before the test, but are dropped in full screen
	 * because this rect was then set from the canvas clip bounds. Returns whether the point falls
	 * inside.
	 */
	public boolean hitTest(float dx, float dy, MotionEvent e) {
		if (fullScreen) {
			dx = 0;
			dy = 0;
		}
		
		if (!contains(e.getX() + dx, e.getY() + dy)) {
			return false;
		}
		
		return true;
	}
	
	public boolean onSwipe(float dx, float dy, MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
		if (fullScreen) {
			dx = 0;
			dy = 0;
		}
		
		if (!contains(downEvent.getX() + dx, downEvent.getY() + dy)) {
			return false;
		}
		
		// A negative horizontal velocity advances one page and a positive one goes back one, both
		// stopping at the ends; zero leaves the page unchanged. Only scrollTarget changes here,
		// and draw animates the move once dragging has ended.
		if (velocityX < 0) {
			if (currentIndex < files.length - 1) {
				currentIndex++;
			}
		}
		
		if (velocityX > 0) {
			if (currentIndex > 0) {
				currentIndex--;
			}
		}
		
		scrollTarget = scrollForCurrent();
		
		return true;
	}
	public boolean onScroll(float dx, float dy, MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
		if (fullScreen) {
			dx = 0;
			dy = 0;
		}
		
		if (!contains(downEvent.getX() + dx, downEvent.getY() + dy)) {
			return false;
		}
		
		// Marks a drag so draw stops animating, then moves the strip by the gesture distance,
		// clamped to the overscroll limits.
		isDragging = true;
		scrollOffset += distanceX;

		if (scrollOffset > maxScroll()) {
			scrollOffset = maxScroll();
		}

		if (scrollOffset < minScroll()) {
			scrollOffset = minScroll();
		}
		
		return true;
	}

	/**
	 * Builds fresh arrays sized to the source's page count. A single file gets one slot with no
	 * caption key. For a multi-file source whose getFiles returns null, or any other source type,
	 * the previous arrays are kept.
	 */
	public void setSource(PageSource source) {
		this.source = source;
		
		if (source instanceof SingleFileSource) {
			SingleFileSource singleSource = (SingleFileSource) source;
			
			files = new File[1];
			bitmaps = new Bitmap[1];
			pageKeys = new String[1];
			pageTags = new String[1];
			
			files[0] = singleSource.getFile();
		} else if (source instanceof MultiFileSource) {
			MultiFileSource multiSource = (MultiFileSource) source;

			File[] fileArray = multiSource.getFiles();
			if (fileArray != null) {
				files = new File [fileArray.length];
				bitmaps = new Bitmap [fileArray.length];
				
				System.arraycopy(
						fileArray, 
						0, 
						files, 
						0, 
						fileArray.length
						);
				
				
				// Key and tag arrays are sized to the file count; arraycopy throws if the source
				// gives more keys or tags than files, and leaves trailing entries null if it gives
				// fewer.
				pageKeys = new String[fileArray.length];
				System.arraycopy(
						multiSource.getPageKeys(), 
						0, 
						pageKeys, 
						0, 
						multiSource.getPageKeys().length
						);
				
				pageTags = new String[fileArray.length];
				System.arraycopy(
						multiSource.getPageTags(), 
						0, 
						pageTags, 
						0, 
						multiSource.getPageTags().length
						);
			}
		}
	}

	public boolean isFullScreen() {
		return fullScreen;
	}
	
	public PageSource getSource() {
		return source;
	}
	
	public static void setCurrent(GalleryRect galleryRect) {
		current = galleryRect;
	}
	
	/**
	 * Two galleries are equal when they show the same source object in the same mode; the page
	 * shown and the scroll state are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof GalleryRect) {
			GalleryRect gr = (GalleryRect) o;
			
			return source == gr.source && fullScreen == gr.fullScreen;
		}
		
		return false;
	}
	
    
}
