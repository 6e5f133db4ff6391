/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so a list that is
 * no longer shown stops holding on to it.
 */
package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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

        // Passing true removes and recycles the views already laid out rather than keeping them.
        swapAdapter(null, true);
    }
}
