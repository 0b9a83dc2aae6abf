/*
 * Positions a frameless dialog window at a point given relative to a parent view's visible display
 * frame, and stores each request in the fragment arguments so onCreate can reload it after
 * re-creation. Callers set gravity, X, Y and width before the dialog shows. onResume then writes
 * them into the window's layout attributes and, for a StrictBoundsRelativeLayout content view,
 * caps its size to the room between the requested point and the frame's right and bottom edges.
 * Integer.MIN_VALUE marks each request field as unset. By default, cancel handling follows
 * isUiBlocking: a blocking dialog is neither dismissed on cancel nor cancelled by an outside
 * touch.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.AppDialogFragment;

import de.oblelia.epaper.R;

public abstract class PositionableDialogFragment extends AppDialogFragment
{
    /**
     * Display frames captured by setRequestedX and setRequestedY. They live only in this instance
     * and are never written to the arguments, so both are null again after the fragment is
     * re-created.
     */
    private Rect xBounds;
    private Rect yBounds;
    /**
     * Integer.MIN_VALUE means not requested: onResume then keeps the window's own value for that
     * field, or uses TOP|LEFT for gravity.
     */
    private int requestedX = Integer.MIN_VALUE;
    private int requestedY = Integer.MIN_VALUE;
    private int requestedGravity = Integer.MIN_VALUE;
    private int requestedWidth = Integer.MIN_VALUE;
    private int requestedHeight = Integer.MIN_VALUE;

    /**
     * Returns the arguments bundle, creating and attaching an empty one on first use, so each
     * setter can store its value for onCreate to read back.
     */
    private Bundle ensureArguments()
    {
        Bundle args = getArguments();
        if (args == null)
        {
            args = new Bundle();
            setArguments(args);
        }

        return args;
    }

    /**
     * Theme for the dialog, defaults to {@code R.style.PositionableDialogTheme}.
     * @return theme id
     */
    protected int getThemeResId()
    {
        return R.style.PositionableDialogTheme;
    }

    public abstract boolean isUiBlocking();

    public boolean isDismissibleOnCancel()
    {
        // Default implementation - invert UI blocking
        return !isUiBlocking(); // Also see onCancel!
    }

    /**
     * Passed to Window.setGravity in onResume; the window's x and y offsets are then measured from
     * the edges this gravity selects.
     */
    public void setRequestedGravity(int requestedGravity)
    {
        this.requestedGravity = requestedGravity;
        ensureArguments().putInt("REQUESTED_GRAVITY", requestedGravity);
    }

    /**
     * Stores X as an offset from the left edge of the parent's visible display frame; a screen X
     * of 500 with a frame left of 40 is stored as 460. A null parent throws
     * IllegalArgumentException before anything is stored.
     */
    public void setRequestedX(int requestedX, View parent)
    {
        if (parent == null)
            throw new IllegalArgumentException();

        parent.getWindowVisibleDisplayFrame(xBounds = new Rect());

        Rect visibleArea = new Rect();
        parent.getGlobalVisibleRect(visibleArea);

        // If the parent's on-screen rectangle is not inside the frame, the frame is moved so its
        // top is 0 while its size is kept; its left edge, and so the X offset, does not change.
        if (!xBounds.contains(visibleArea))
        {
            xBounds.offsetTo(xBounds.left, 0);
        }

        this.requestedX = requestedX - xBounds.left;

        ensureArguments().putInt("REQUESTED_X", this.requestedX);
    }

    public void setRequestedY(int requestedY, View parent)
    {
        if (parent == null)
            throw new IllegalArgumentException();

        parent.getWindowVisibleDisplayFrame(yBounds = new Rect());

        Rect visibleArea = new Rect();
        parent.getGlobalVisibleRect(visibleArea);

        // Same check as for X, but here the move changes the offset: with a frame top of 72, a
        // screen Y of 300 is stored as 228, and after a move to top 0 it is stored as 300.
        if (!yBounds.contains(visibleArea))
        {
            yBounds.offsetTo(yBounds.left, 0);
        }

        this.requestedY = requestedY - yBounds.top;

        ensureArguments().putInt("REQUESTED_Y", this.requestedY);
    }

    /**
     * Width in pixels, copied as is into LayoutParams.width in onResume; unlike X and Y it is not
     * taken relative to any frame.
     */
    public void setRequestedWidth(int requestedWidth)
    {
        this.requestedWidth = requestedWidth;
        ensureArguments().putInt("REQUESTED_WIDTH", this.requestedWidth);
    }

    /**
     * The base cancel handling runs first; dismiss is added only when isDismissibleOnCancel allows
     * it.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (isDismissibleOnCancel())
        {
            dismiss();
        }
    }

    /**
     * The frameless style has to be set here, before the dialog is created. Each request field is
     * then reloaded from the arguments, and any key never stored comes back as Integer.MIN_VALUE.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(AppDialogFragment.STYLE_NO_FRAME, getThemeResId());

        Bundle args = getArguments();
        if (args != null)
        {
            this.requestedX = args.getInt("REQUESTED_X", Integer.MIN_VALUE);
            this.requestedY = args.getInt("REQUESTED_Y", Integer.MIN_VALUE);

            this.requestedWidth = args.getInt("REQUESTED_WIDTH", Integer.MIN_VALUE);
            this.requestedHeight = args.getInt("REQUESTED_HEIGHT", Integer.MIN_VALUE);

            this.requestedGravity = args.getInt("REQUESTED_GRAVITY", Integer.MIN_VALUE);
        }
    }

    /**
     * Calculates necessary dimensions from the provided rect. Must be called after a setX/Y method.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Outside touches cancel only a dialog that isDismissibleOnCancel lets go: a cancel
            // closes the dialog's window whatever onCancel decides.
            dialog.setCanceledOnTouchOutside(isDismissibleOnCancel());
            View contentView = getView();

            if (requestedX != Integer.MIN_VALUE ||
                    requestedY != Integer.MIN_VALUE ||
                    requestedGravity != Integer.MIN_VALUE ||
                    requestedWidth != Integer.MIN_VALUE ||
                    requestedHeight != Integer.MIN_VALUE)
            {

                // Every request needs both captured frames. Without them the dialog is dismissed
                // instead of placed, for example after re-creation or when only gravity or width
                // was set.
                if (xBounds == null || yBounds == null)
                {
                    dismiss();
                }
                else
                {
                    Window w = getDialog().getWindow();

                    int grav = requestedGravity;

                    if (grav == Integer.MIN_VALUE)
                        grav = Gravity.TOP | Gravity.LEFT;

                    w.setGravity(grav);

                    WindowManager.LayoutParams windowAttrs = w.getAttributes();

                    // x, y, width and height each fall back to the window's current attribute when
                    // not requested, so writing the value back leaves that field unchanged.
                    int calcX = requestedX;
                    if (calcX == Integer.MIN_VALUE)
                    {
                        calcX = windowAttrs.x;
                    }

                    windowAttrs.x = calcX;

                    int calcY = requestedY;
                    if (calcY == Integer.MIN_VALUE)
                    {
                        calcY = windowAttrs.y;
                    }

                    windowAttrs.y = calcY;

                    int calcWidth = requestedWidth;
                    if (calcWidth == Integer.MIN_VALUE)
                    {
                        calcWidth = windowAttrs.width;
                    }

                    windowAttrs.width = calcWidth;

                    int calcHeight = requestedHeight;
                    if (requestedHeight == Integer.MIN_VALUE)
                    {
                        calcHeight = windowAttrs.height;
                    }

                    windowAttrs.height = calcHeight;

                    // Room left from the requested point to the frame's far edges; a frame from
                    // top 0 to bottom 1920 with calcY 500 leaves at most 1420 pixels of height.
                    int boundsHeight = yBounds.bottom - yBounds.top - calcY;
                    int boundsWidth = xBounds.right - xBounds.left - calcX;

                    w.setAttributes(windowAttrs);

                    // Only a StrictBoundsRelativeLayout root gets these limits. They are passed as
                    // AT_MOST measure specs, so its content may be smaller than that room but not
                    // larger.
                    if (contentView instanceof StrictBoundsRelativeLayout)
                    {
                        StrictBoundsRelativeLayout layout = (StrictBoundsRelativeLayout) contentView;
                        layout.setStrictHeight(View.MeasureSpec.makeMeasureSpec(boundsHeight, View.MeasureSpec.AT_MOST));
                        layout.setStrictWidth(View.MeasureSpec.makeMeasureSpec(boundsWidth, View.MeasureSpec.AT_MOST));
                    }
                }
            }
        }
    }
}
