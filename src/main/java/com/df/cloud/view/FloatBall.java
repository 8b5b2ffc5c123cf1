/*
 * Builder collects the settings, and build() runs the private constructor, which adds the ball to
 * the parent at once and wires in both a click listener and a DragListener. The ball's position
 * exists only as right and bottom margins measured from the parent's bottom right corner.
 * DragListener rewrites those margins while the finger moves. On release it either fires the click
 * listener through performClick or animates the right margin, leaving the bottom margin where the
 * drag left it. setBall must be called before build(), since the constructor uses the ball
 * straight away.
 */
package com.df.cloud.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A ball floating over a screen: an ImageView added to the given parent (the window's decor view,
 * a FrameLayout) at its bottom right, placed by FrameLayout.LayoutParams with gravity
 * BOTTOM|RIGHT, rightMargin and bottomMargin. A tap clicks the ball; a drag moves the
 * ball, and on release it slides back to the nearer side edge over the given duration.
 */
public class FloatBall {

    private final ImageView ball;

    private FloatBall(Builder builder) {
        ball = builder.ball;
        ball.setImageResource(builder.res);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(builder.width, builder.height,
                Gravity.BOTTOM | Gravity.RIGHT);
        params.rightMargin = builder.rightMargin;
        params.bottomMargin = builder.bottomMargin;
        builder.parent.addView(ball, params);
        ball.setOnClickListener(builder.onClickListener);
        // DragListener claims ACTION_DOWN by returning true, so the view's own click detection
        // never runs; the click listener is reached only through performClick on ACTION_UP.
        ball.setOnTouchListener(new DragListener(builder.context, builder.duration));
    }

    /**
     * The ball's view; its FrameLayout.LayoutParams hold its place.
     */
    public View getBall() {
        return ball;
    }

    public void setVisibility(int visibility) {
        ball.setVisibility(visibility);
    }

    /**
     * Holds one gesture's state: the raw screen point and the margins at touch down, and whether
     * the finger has yet left the touch slop.
     */
    private class DragListener implements View.OnTouchListener {
        private final int touchSlop;
        private final long duration;
        private float downX, downY;
        private int startRight, startBottom;
        private boolean dragging;

        DragListener(Context context, long duration) {
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            this.duration = duration;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
            View parent = (View) v.getParent();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because view-local ones would shift as the
                    // ball moves under the finger.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startRight = params.rightMargin;
                    startBottom = params.bottomMargin;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Moves inside the slop square are ignored so a shaky tap still counts as a
                    // click; once dragging starts it stays on until the next ACTION_DOWN, even if
                    // the finger comes back.
                    if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                        return true;
                    }
                    dragging = true;
                    // Margins grow leftward and upward, so a finger moving right by 30 px turns a
                    // right margin of 100 into 70; clamping keeps the whole ball inside the
                    // parent.
                    params.rightMargin = clamp(startRight - (int) dx, parent.getWidth() - v.getWidth());
                    params.bottomMargin = clamp(startBottom - (int) dy, parent.getHeight() - v.getHeight());
                    v.setLayoutParams(params);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        v.performClick();
                    } else {
                        slideToEdge(v, params, parent.getWidth() - v.getWidth());
                    }
                    return true;
                // A cancelled gesture leaves the ball wherever it was dragged, with no click and
                // no slide.
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Keeps the value within 0..max, and a negative max, from a ball larger than the parent,
         * counts as 0: clamp(50, -10) is 0.
         */
        private int clamp(int value, int max) {
            return Math.max(0, Math.min(value, Math.max(0, max)));
        }

        private void slideToEdge(final View v, final FrameLayout.LayoutParams params, int maxRight) {
            // The side is picked by the middle of the free width: with maxRight 600, a margin of
            // 350 slides to 600, against the left edge, and a margin of 200 slides to 0, against
            // the right edge.
            int target = params.rightMargin > maxRight / 2 ? Math.max(0, maxRight) : 0;
            ValueAnimator animator = ValueAnimator.ofInt(params.rightMargin, target);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.rightMargin = (int) animation.getAnimatedValue();
                    // Setting the params again is what requests a new layout, so the ball moves on
                    // each frame.
                    v.setLayoutParams(params);
                }
            });
            animator.start();
        }
    }

    /**
     * Unless set, margins and duration are 0 and both sizes are WRAP_CONTENT.
     */
    public static class Builder {
        private final Context context;
        private final ViewGroup parent;
        private int bottomMargin;
        private int rightMargin;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int res;
        private long duration;
        private ImageView ball;
        private View.OnClickListener onClickListener;

        public Builder(Context context, ViewGroup parent) {
            this.context = context;
            this.parent = parent;
        }

        public Builder setBottomMargin(int bottomMargin) {
            this.bottomMargin = bottomMargin;
            return this;
        }

        public Builder setRightMargin(int rightMargin) {
            this.rightMargin = rightMargin;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setRes(int res) {
            this.res = res;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setBall(ImageView ball) {
            this.ball = ball;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public FloatBall build() {
            return new FloatBall(this);
        }
    }
}
