/*
 * A LinearLayout that paints a drawable over the window inset strips at its edges, reading the
 * same ScrimInsetsFrameLayout styleable as the frame version. fitSystemWindows records the insets
 * and enables drawing if a drawable exists; draw then paints the top, bottom, left and right
 * strips over the children. The drawable's callback points at this view only between attach and
 * detach.
 */
package com.braralio.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * If no styled attributes are returned, the drawable stays null; drawing stays off until
     * fitSystemWindows finds both insets and a drawable.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null)
        {
            return;
        }
        
        scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();

        setWillNotDraw(true);
    }

    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * A single Rect is reused for every strip to avoid allocating in draw.
     */
    private Rect scrimBounds = new Rect();

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null)
        {
            int sc = canvas.save();
            // The scroll offset is undone so the strips stay at the visible edges of the view.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
    	// A copy is kept so the caller's Rect can change without affecting the strips; returning
    	// true stops the insets reaching the children.
    	this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame to show the strips for the new insets.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
        {
            // Registers this view so the drawable can request redraws; detaching clears it so no
            // reference to a detached view remains.
            scrimDrawable.setCallback(this);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    
	private InsetsCallback insetsCallback;
	
    public interface InsetsCallback
    {
    }
    
    public void setOnInsetsCallback(InsetsCallback callback)
    {
    	insetsCallback = callback;
    }
}
