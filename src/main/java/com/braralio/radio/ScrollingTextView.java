/*
 * A TextView that reports focus at all times, so a marquee ellipsize keeps scrolling, and that
 * passes focus and window-focus changes on to TextView only when focus is gained.
 */
package com.braralio.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always has focus. Especially used for scrolling text using {@link android.R.attr#ellipsize}
 * <code>marquee</code>
 */
@SuppressLint("AppCompatCustomView")
public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}
	
	public ScrollingTextView(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
	}

	@Override
	public boolean isFocused()
	{
		// Reporting true regardless of real focus lets the marquee run while another view holds
		// focus.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
	    // A loss of focus is dropped here, so TextView never handles it.
	    if (focused)
	    {
	        super.onFocusChanged(focused, direction, previouslyFocusedRect);
	    }
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
	    // The same rule for window focus: only a gain reaches TextView, so losing window focus is
	    // ignored.
	    if (focused)
	    {
	        super.onWindowFocusChanged(focused);
	    }
	}
}
