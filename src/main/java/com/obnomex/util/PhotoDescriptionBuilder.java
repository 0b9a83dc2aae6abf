/*
 * Inflates the given layout, puts the caption into its text view, measures it at a fixed width
 * with free height and draws it into a new bitmap of that size. Builder holds only the layout and
 * takes the context from App.get(), so callers pass no context; setWidth then sets the width for
 * every later render.
 */
package com.obnomex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnomex.p4p.App;

import de.oblelia.epaper.R;

/**
 * Draws the caption of a picture into a bitmap, laid out by a layout whose text view is
 * R.id.pdfPhotoDescriptionText (or whose root is the text view), at a given width.
 */
public class PhotoDescriptionBuilder {

    /** Picks the layout; build() makes the builder. */
    public static class Builder {
        private final int layout;

        Builder(int layout) {
            this.layout = layout;
        }

        public PhotoDescriptionBuilder build() {
            return new PhotoDescriptionBuilder(App.get(), layout);
        }
    }

    private final Context context;
    private final int layout;
    /**
     * Bitmap width in pixels when setWidth is not called.
     */
    private int width = 480;

    public static Builder create(int layout) {
        return new Builder(layout);
    }

    PhotoDescriptionBuilder(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    /** The width of the bitmaps, in pixels. */
    public PhotoDescriptionBuilder setWidth(int width) {
        // At least 1, because a bitmap cannot be made with width 0.
        this.width = Math.max(1, width);
        return this;
    }

    /** The caption laid out at the width; null for an empty text. */
    public Bitmap render(String text) {
        if (text == null || text.isEmpty()) return null;
        // Inflated without a parent, so the root's layout params are not applied; every render
        // inflates a fresh view.
        View view = LayoutInflater.from(context).inflate(layout, null, false);
        // A root that is itself a TextView is used directly; otherwise the text view is looked up
        // by id.
        TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.pdfPhotoDescriptionText);
        textView.setText(text);
        // The width is fixed and the height unspecified, so the text wraps at the width and the
        // view takes the height it needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The height is at least 1, since a layout can measure 0 high.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
