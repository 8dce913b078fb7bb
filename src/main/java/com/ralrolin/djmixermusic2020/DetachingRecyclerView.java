/*
 * RecyclerView that swaps in a null adapter each time it leaves the window.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Releases its adapter when detached from the window.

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views, so after reattaching nothing
        // is shown until an adapter is set again.
        swapAdapter(null, true);
    }

}
