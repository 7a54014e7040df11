/*
 * Swaps out the adapter when the view is detached from the window; its three constructors only
 * forward to the matching RecyclerView constructors.
 */
package com.braralio.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing a null adapter drops the view's reference to the old adapter. The true flag
        // recycles the current child views instead of keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
