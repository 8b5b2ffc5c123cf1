/*
 * Extends ListView with a pull-down header and a load-more footer, both driven by raw touch
 * movement in onTouchEvent. The header's visible height is the height in its TextView's layout
 * params. That height grows by the finger's travel divided by OFFSET_RADIO and folds back to 0 on
 * release unless it reached pullHeight. The footer pull is only a counter, footerPull, that
 * changes its text and, if it passes half of pullHeight by release, starts loading. refreshing and
 * loading block new triggers until stopRefresh or stopLoadMore clears them; callbacks go to the
 * IXListViewListener if one is set.
 */
package com.df.cloud.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh and load-more. A header row is always the list's position 0 (so
 * adapter row n is at position n + 1); it is folded away until the list, scrolled to its top, is
 * pulled down, and a pull past its full height calls onRefresh. The footer row after the data
 * shows "查看更多" while load-more is enabled; a tap on it, or pulling up at the end of the list,
 * calls onLoadMore. stopRefresh and stopLoadMore end the states when the data has come.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Divisor that damps the finger's travel: a 90px drag grows the header by 50px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener listener;
    private final LinearLayout headerView;
    private final TextView headerText;
    private final LinearLayout footerView;
    private final TextView footerText;
    /**
     * 60dp in pixels; a header pulled to this height refreshes, and a footer pull of half of it
     * loads more.
     */
    private final int pullHeight;
    private boolean footerAdded;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    /**
     * -1 marks no gesture in progress; onTouchEvent then takes the current position as the start.
     */
    private float lastY = -1;
    /**
     * Accumulated upward drag at the end of the list in damped pixels; it is only a number, no
     * view moves.
     */
    private int footerPull;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());

        headerView = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setText("下拉刷新");
        // Height 0 keeps the header folded away until a pull sets its height.
        headerView.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Added in the constructor and not selectable, so it precedes every adapter row.
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        // A quarter of pullHeight above and below gives the footer its tap area.
        footerText.setPadding(0, pullHeight / 4, 0, pullHeight / 4);
        footerText.setText("查看更多");
        // Hidden until setPullLoadEnable(true).
        footerText.setVisibility(GONE);
        footerView.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, before the first adapter, so it stays after the data.
        if (!footerAdded) {
            // The flag keeps a second setAdapter from adding the footer again.
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    /** The list scrolls within the height it is given; its one caller passes false. */
    public void setAutoMeasure(boolean autoMeasure) {
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        // Disabling also folds a header that is partly pulled or open for a refresh.
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (enable) {
            // Enabling clears a pending load so the footer responds again.
            loading = false;
            footerText.setText("查看更多");
            footerText.setVisibility(VISIBLE);
        } else {
            footerText.setVisibility(GONE);
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerText.setText("下拉刷新");
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerText.setText("查看更多");
        }
    }

    private void startLoadMore() {
        // Ignored while disabled or already loading, so repeated taps or pulls reach onLoadMore
        // once per load.
        if (!pullLoadEnable || loading) {
            return;
        }
        loading = true;
        footerText.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void startRefresh() {
        refreshing = true;
        headerText.setText("正在刷新...");
        // The header stays open at exactly pullHeight while refreshing; the touch code's
        // !refreshing checks stop it from being pulled further.
        setHeaderHeight(pullHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private int getHeaderHeight() {
        return headerText.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
        // Negative heights from an upward drag are floored to 0.
        lp.height = Math.max(0, height);
        headerText.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose down event never reached this method.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                footerPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The pull starts only at the top, and once the header shows, moves work both
                // ways: an upward move shrinks it.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // deltaY is positive for downward moves; header 40 plus a 27px drag gives 40 +
                    // 15 = 55.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
                    headerText.setText(getHeaderHeight() >= pullHeight ? "松开刷新数据" : "下拉刷新");
                    setSelection(0);
                    // Returning true skips super.onTouchEvent, so the list itself does not scroll
                    // during the pull.
                    return true;
                }
                // getCount() includes the header and footer rows, so this holds only when the
                // footer row is on screen.
                if (pullLoadEnable && !loading && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || deltaY < 0)) {
                    // Upward moves have negative deltaY and raise the count, floored at 0; an
                    // upward drag of 54px adds 30.
                    footerPull = Math.max(0, footerPull - (int) (deltaY / OFFSET_RADIO));
                    footerText.setText(footerPull >= pullHeight / 2 ? "松开载入更多" : "查看更多");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // A header at or past pullHeight starts refreshing, a lower one folds away; a
                // header already refreshing stays open.
                if (!refreshing && getHeaderHeight() > 0) {
                    if (pullRefreshEnable && getHeaderHeight() >= pullHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                // Load-more needs half of pullHeight; a shorter pull only restores the footer
                // text, and startLoadMore itself checks pullLoadEnable.
                if (footerPull > 0 && !loading) {
                    if (footerPull >= pullHeight / 2) {
                        startLoadMore();
                    } else if (pullLoadEnable) {
                        footerText.setText("查看更多");
                    }
                }
                footerPull = 0;
                break;
            default:
                break;
        }
        // Every event still reaches ListView except header pull moves, so taps and scrolling work
        // as usual.
        return super.onTouchEvent(ev);
    }
}
