/*
 * Image view that tints its image from a ColorStateList given in the tintColorStateList attribute.
 * Whenever its drawable state changes (pressed, selected and so on), it picks the colour for the
 * new state and sets it as a colour filter.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.oblelia.epaper.R;

public class TintableImageView extends AppCompatImageView {
    private ColorStateList tintStateList;

    public TintableImageView(Context context, AttributeSet attribs) {
        super(context, attribs);
        readAttributes(context, attribs, 0);
    }

    public TintableImageView(Context context, AttributeSet attribs, int defStyle) {
        super(context, attribs, defStyle);
        readAttributes(context, attribs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attribs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attribs,
                R.styleable.TintableImageView,
                defStyle, 0);

        tintStateList = a.getColorStateList(R.styleable.TintableImageView_tintColorStateList);
        a.recycle();
    }

    private void applyTint() {
        // The 0 default is used when no entry matches the current state.
        setColorFilter(tintStateList.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists are applied, and only on state changes, so a single fixed colour is
        // never applied here. A missing attribute leaves tintStateList null, which this check also
        // covers.
        if (tintStateList != null && tintStateList.isStateful()) {
            applyTint();
        }
    }
}
