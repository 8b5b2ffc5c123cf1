package com.df.cloud.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * LinearLayoutManager that survives a list changed without a matching notify: RecyclerView's
 * "Inconsistency detected" IndexOutOfBoundsException during layout is caught and logged, and the
 * next layout pass shows the data as it is.
 */
public class XLinearLayoutManager extends LinearLayoutManager {

    public XLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("XLinearLayoutManager", "onLayoutChildren", e);
        }
    }
}
