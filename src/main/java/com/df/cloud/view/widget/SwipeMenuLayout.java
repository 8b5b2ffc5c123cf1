/*
 * Lays the first child across the full width and places each further visible child in a strip to
 * its right, then reveals that strip by scrolling the whole group horizontally. onMeasure and
 * onLayout agree that child 0 is the content and the others sum to menuWidth(), which bounds every
 * scroll. The touch code decides whether a move is a horizontal swipe, in onInterceptTouchEvent or
 * in onTouchEvent when no child took the touch, and then drags the scroll offset with the finger.
 * On release it animates to fully open or closed through a Scroller driven by computeScroll.
 */
package com.df.cloud.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row with a menu behind it. The first child is the row and fills the width; the other
 * children (the menu, e.g. a delete button) lie to its right. Swiping left opens the menu,
 * swiping right or smoothClose() closes it; a swipe released past half the menu opens it fully.
 * A menu child that is GONE takes no room, so the row then does not open.
 */
public class SwipeMenuLayout extends ViewGroup {

    /**
     * Minimum horizontal travel before a move counts as a swipe, so taps and small jitters still
     * reach the children.
     */
    private final int touchSlop;
    private final Scroller scroller;
    /**
     * downX and downY anchor the slop test for the whole gesture; lastX holds the previous event's
     * x for per-move deltas.
     */
    private float downX, downY, lastX;
    /**
     * True from the moment a gesture is claimed as a horizontal swipe until it is released or
     * cancelled.
     */
    private boolean swiping;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                // Only the content child is measured against the parent's spec and margins, and
                // its width becomes the group's width.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                width = child.getMeasuredWidth();
            } else {
                LayoutParams lp = child.getLayoutParams();
                // A menu child with a fixed width gets exactly that; match_parent or wrap_content
                // widths are measured unbounded, so the child takes its natural size.
                int childWidthSpec = lp.width >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // The row height is the tallest visible child, menu children included.
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        // Menu children take the row's height.
        int rowHeight = getMeasuredHeight();
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Re-measured only when the height differs, keeping the width from the first pass.
            if (child.getVisibility() != GONE && child.getMeasuredHeight() != rowHeight) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The content child gets the group's full width even if it measured narrower, and menu
            // children start at its right edge, off screen until scrolled in: width 720 with a
            // 160-wide menu puts the menu at 720..880.
            int width = i == 0 ? getWidth() : child.getMeasuredWidth();
            child.layout(left, 0, left + width, getHeight());
            left += width;
        }
    }

    /**
     * MarginLayoutParams are required because measureChildWithMargins casts the content child's
     * params to that type.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Sum of the measured widths of visible children after the first; 0 when there are none or all
     * are GONE, which disables swiping.
     */
    private int menuWidth() {
        int width = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                width += child.getMeasuredWidth();
            }
        }
        return width;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch resets the gesture and stops a running open or close animation,
                // leaving the row at its current offset.
                downX = lastX = ev.getX();
                downY = ev.getY();
                swiping = false;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // The gesture is claimed only for moves past the slop that are more horizontal
                // than vertical; vertical ones stay with the parent.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && menuWidth() > 0) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // lastX restarts here so the first drag step in onTouchEvent does not jump by
                    // the distance already moved.
                    lastX = ev.getX();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Returning true on down keeps this view receiving the rest of the gesture when no
                // child handles it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // This path tests only horizontal distance, unlike the intercept path.
                if (!swiping && Math.abs(ev.getX() - downX) > touchSlop && menuWidth() > 0) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    // Moving the finger left makes lastX - x positive, which raises scrollX and
                    // reveals the menu; with a 160-wide menu, scrollX 100 plus a 30px left move
                    // gives 130, and the clamp keeps it within 0..160.
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
                }
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    // Past half opens, otherwise the menu closes: with a 160-wide menu, release at
                    // 81 opens and at 80 closes.
                    if (getScrollX() > menuWidth() / 2) {
                        smoothOpen();
                    } else {
                        smoothClose();
                    }
                }
                // Reset on every release so the next gesture must cross the slop again.
                swiping = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void smoothOpen() {
        smoothScrollTo(menuWidth());
    }

    public void smoothClose() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        // Animates over 300 ms from the current offset; invalidate leads to computeScroll on the
        // next draw.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 300);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame applies the Scroller's position and asks for another draw until the animation
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }
}
