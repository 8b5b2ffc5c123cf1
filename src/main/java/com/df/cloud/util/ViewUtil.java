/*
 * Measures every row the adapter supplies, adds the dividers between rows and the list's own
 * padding, and writes that sum as the list's layout height, so the list asks its parent for room
 * for all rows instead of scrolling inside itself.
 */
package com.df.cloud.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 让嵌在滚动布局里的 ListView 按全部行的高度展开。
 */
public class ViewUtil {

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before the list has been laid out its width is 0, so rows are measured with unbounded
        // width; afterwards rows are held to the list's width, so wrapping text gets its real
        // height.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Only gaps between rows get dividers: 3 rows of 40 px with a 1 px divider and 8 px top
        // and bottom padding give 120 + 2 + 16 = 138; no rows give just the padding.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
