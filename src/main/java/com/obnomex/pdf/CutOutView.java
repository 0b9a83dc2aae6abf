/*
 * Overlay view that lets the user mark part of the shown PDF page and shares that part as a
 * picture. start adds it over the reader's content. Touches build both a rectangle from the down
 * point and a path through every move point, and freeHand chooses which one is drawn. On lift the
 * view removes itself, and share maps the mark into page coordinates and asks the renderer to
 * export the whole page at its shown size. crop then cuts the marked part out of that file before
 * the share task receives it.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.RenderedPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import de.oblelia.epaper.R;

/**
 * The reader's cut-out tool: a layer over the shown page that takes the touches. The user marks a
 * rectangle, or draws an outline by hand; the marked part of the page is shared as a JPEG, as
 * whole pages are. The layer closes when the finger is lifted; a tap without marking only closes it.
 */
public class CutOutView extends View {

    private static final String TAG = "CutOutView";

    /**
     * Supplies the strings, progress dialog, share task and page renderer that share uses.
     */
    private final PdfReaderActivity reader;
    private final PdfView pageView;
    private final boolean freeHand;
    private final Path outline = new Path();
    private final RectF marked = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the finger went down; this is one corner of the rectangle.
     */
    private float startX, startY;

    /** Opens the tool over the reader's shown page; false when no page is shown. */
    static boolean start(PdfReaderActivity reader, boolean freeHand) {
        // Only a current item that is a RenderedPage has a page view to cut from.
        Object current = reader.pagerAdapter != null ? reader.pagerAdapter.currentPage : null;
        PdfView pageView = current instanceof RenderedPage ? ((RenderedPage) current).getPdfView() : null;
        if (pageView == null) return false;
        reader.addContentView(new CutOutView(reader, pageView, freeHand),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    private CutOutView(PdfReaderActivity reader, PdfView pageView, boolean freeHand) {
        super(reader);
        this.reader = reader;
        this.pageView = pageView;
        this.freeHand = freeHand;
        paint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, e.g. 6 px at density 3.0.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(reader, R.color.colorAccent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (freeHand) {
            canvas.drawPath(outline, paint);
        } else {
            canvas.drawRect(marked, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                // Each touch starts a fresh mark, so a second gesture does not extend the first.
                outline.reset();
                outline.moveTo(x, y);
                marked.set(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                outline.lineTo(x, y);
                // Normalised so that left is at most right and top at most bottom whatever the
                // drag direction: dragging from (200,300) to (50,100) gives (50,100,200,300).
                marked.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    ((ViewGroup) getParent()).removeView(this);
                    if (freeHand) {
                        // For free hand, the bounds of the closed outline replace the rectangle,
                        // so the exported part spans the whole drawn shape.
                        outline.close();
                        outline.computeBounds(marked, true);
                    }
                    share();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                ((ViewGroup) getParent()).removeView(this);
                break;
        }
        invalidate();
        return true;
    }

    /** Shares the marked part of the page it covers most; nothing when it covers no page. */
    private void share() {
        int[] own = new int[2], page = new int[2];
        getLocationInWindow(own);
        pageView.getLocationInWindow(page);
        RectF area = new RectF(marked);
        // marked is in this view's coordinates. Shifting it by the difference of the two window
        // positions gives coordinates inside pageView: with this view at (0,0) and the page view
        // at (0,120), a mark at y 300 moves to y 180.
        area.offset(own[0] - page[0], own[1] - page[1]);
        RectF pageRect = new RectF();
        // pageUnder fills pageRect with the page's bounds inside the page view and returns the
        // page index, negative when there is none.
        final int pageIndex = pageView.pageUnder(area, pageRect);
        // intersect also trims area to the part that lies inside the page.
        if (pageIndex < 0 || !area.intersect(pageRect)) return;
        // the page is exported at the size it is shown, so the cut-out has the size marked
        final Rect cut = new Rect(Math.round(area.left - pageRect.left), Math.round(area.top - pageRect.top), 0, 0);
        cut.right = cut.left + Math.round(area.width());
        cut.bottom = cut.top + Math.round(area.height());
        // A plain tap leaves a zero-sized rectangle and ends here with nothing shared.
        if (cut.isEmpty()) return;
        final Path clip = freeHand ? new Path(outline) : null;
        // The outline moves by the same shift as area, minus the page's corner, so it lines up
        // with the exported bitmap, whose origin is that corner.
        if (clip != null) clip.offset(own[0] - page[0] - pageRect.left, own[1] - page[1] - pageRect.top);

        // The file name comes from a resource pattern filled with the page index.
        File file = new File(App.get().getExternalCacheDir(), String.format(reader.getString(R.string.pdf_share_document_name), pageIndex));
        final PdfThumbAdapter.ShareTask task = reader.getReaderOverlay().newShareTask(new File[] {file}, reader.getShareText());
        reader.showProgressDialog(R.string.pdf_generating_page_to_share, task);
        // The page is first exported as lossless PNG; crop then rewrites the same file as JPEG.
        reader.getPageRenderer().exportPage(pageIndex, Math.round(pageRect.width()), Math.round(pageRect.height()), file,
                Bitmap.CompressFormat.PNG, 100, new ExportListener() {
                    @Override
                    public void onFileExported(File written, int index, int count) {
                        // Runs on the renderer's thread before the task hears of the file, so the
                        // task shares the cropped picture. A failed export passes null straight
                        // on.
                        if (written != null) crop(written, cut, clip);
                        task.onFileExported(written, index, count);
                    }
                });
    }

    /** Replaces the page picture in file by the JPEG of its part cut; outside clip (if any) white. */
    private static void crop(File file, Rect cut, Path clip) {
        Bitmap page = BitmapFactory.decodeFile(file.getPath());
        // A page that cannot be decoded leaves the file as it was exported.
        if (page == null) return;
        Bitmap part = Bitmap.createBitmap(cut.width(), cut.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(part);
        // JPEG has no transparency, so the area outside clip is painted white first.
        canvas.drawColor(Color.WHITE);
        // Shifts the page so the cut's corner lands at the origin. The clip is applied after this
        // translation, so the path stays in page coordinates like the bitmap.
        canvas.translate(-cut.left, -cut.top);
        if (clip != null) canvas.clipPath(clip);
        canvas.drawBitmap(page, 0, 0, null);
        try (OutputStream out = new FileOutputStream(file)) {
            part.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + file, e);
        }
        page.recycle();
        part.recycle();
    }
}
