/*
 * A DrawerLayout whose drawer can cover the whole width, controlled by a boolean resource. When
 * that resource is true it sets the parent's minimum drawer margin to zero through reflection;
 * when it is false it restores the default margin, scaled to pixels. The margin is applied in the
 * constructor and again after each configuration change, so a resource value that differs by
 * configuration takes effect when the configuration changes. A back key release is first offered
 * to an optional listener held by a weak reference, and DrawerLayout handles it only when that
 * listener is absent, has been collected, or declines it.
 */
package com.obnomex.epaper.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import de.oblelia.epaper.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class FullDrawerLayout extends DrawerLayout {

    /**
     * Implementations return true when they consumed the back press, which keeps DrawerLayout from
     * handling the key release.
     */
    public interface BackListener {
        public boolean handleBack();
    }

    /**
     * Held weakly, so this layout does not keep the listener alive; once it is collected the
     * layout behaves as if no listener were set.
     */
    private WeakReference<BackListener> backListener = null;

    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDrawerMargin();
    }

    public FullDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDrawerMargin();
    }

    private boolean isFullscreenDrawer() {
        return getResources().getBoolean(R.bool.fullscreen_drawer);
    }

    /**
     * Returns false when no listener is set or it has been collected, so callers fall through to
     * the default back handling.
     */
    public boolean dispatchBackPressed() {
        BackListener listener = backListener != null ? backListener.get() : null;
        if (listener != null) {
            return listener.handleBack();
        }
        return false;
    }

    /**
     * Writes the field only when a change is needed: zero when fullscreen and the current margin
     * is positive, the default when not fullscreen and the margin is zero. Any reflection failure
     * is caught and leaves the margin as it was.
     */
    protected void applyDrawerMargin() {
        try {
            // mMinDrawerMargin is not accessible, so it is set via reflection
            Field mDrawerMarginField = this.getClass().getSuperclass().getDeclaredField("mMinDrawerMargin");
            mDrawerMarginField.setAccessible(true);
            int mDrawerMarginCurrent = (Integer) mDrawerMarginField.get(this);
            Integer mDrawerMarginNew = null;

            boolean fullScreen = isFullscreenDrawer();
            if (fullScreen && mDrawerMarginCurrent > 0) {
                mDrawerMarginNew = 0;

            } else if (!fullScreen && mDrawerMarginCurrent == 0) {
                // restore the default margin of DrawerLayout
                Field minMarginField = this.getClass().getSuperclass().getDeclaredField("MIN_DRAWER_MARGIN");
                minMarginField.setAccessible(true);
                // get(null) reads the static field.
                int minMarginDefault = (Integer) minMarginField.get(null);
                // The constant is in dp and is rounded to pixels, e.g. a value of 25 at density
                // 1.5 gives (int) (37.5 + 0.5) = 38 px.
                mDrawerMarginNew = (int) (minMarginDefault * this.getResources().getDisplayMetrics().density + 0.5f);
            }
            if (mDrawerMarginNew != null) {
                mDrawerMarginField.set(this, mDrawerMarginNew);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the resource, which may have a different value under the new configuration.
        applyDrawerMargin();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is intercepted, and only when the listener consumes it; otherwise
        // DrawerLayout's own key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && dispatchBackPressed()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Passing null clears the listener.
     */
    public void setBackListener(BackListener listener) {
        backListener = null;
        if (listener != null) {
            backListener = new WeakReference<BackListener>(listener);
        }
    }
}
