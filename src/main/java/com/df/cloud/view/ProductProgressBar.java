/*
 * Draws a rounded grey track, a blue rounded fill whose length is proportional to currentProgress,
 * and the rounded percentage starting where the fill ends. setProgress runs an animator from the
 * value shown now to the target. Each frame stores the new value, redraws and tells the listener.
 * onDraw works out all the geometry on every pass from the view's size and the width of the text.
 */
package com.df.cloud.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal progress bar with its percentage written at the end of the filled part.
 * setProgress(0..100) moves the bar there in an animation and reports each step to the
 * ProgressListener.
 */
public class ProductProgressBar extends View {

    public interface ProgressListener {
        void currentProgressListener(float currentProgress);
    }

    /**
     * Every change takes 500 ms, however far the bar moves.
     */
    private static final long DURATION = 500;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * The value as drawn, changed only by the animator's frames.
     */
    private float currentProgress;
    private ValueAnimator animator;
    private ProgressListener progressListener;

    public ProductProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public ProductProgressBar setProgress(int progress) {
        // Cancelling stops an older animator from fighting the new one, and the new one starts
        // from wherever the old one stopped.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(currentProgress, progress);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentProgress = (float) animation.getAnimatedValue();
                invalidate();
                // The listener hears every frame with fractional values, not only the final one.
                if (progressListener != null) {
                    progressListener.currentProgressListener(currentProgress);
                }
            }
        });
        animator.start();
        return this;
    }

    public ProductProgressBar setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for twice the text size: 12 sp at density 2 and font scale 1 is 24 px, so 48 px,
        // unless the height spec says otherwise.
        int wanted = (int) (textPaint.getTextSize() * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = Math.round(currentProgress) + "%";
        float textWidth = textPaint.measureText(text);
        // The text's width is taken off the track so that at 100 % the label still ends inside the
        // right padding.
        float barWidth = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        float barHeight = getHeight() / 3f;
        float top = (getHeight() - barHeight) / 2;
        float left = getPaddingLeft();
        // A radius of half the bar's height, which is a third of the view's height, gives fully
        // round ends.
        float radius = barHeight / 2;
        rect.set(left, top, left + barWidth, top + barHeight);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        // With a track 200 px wide at 25 %, the fill ends 50 px after the left padding.
        float end = left + barWidth * currentProgress / 100f;
        rect.set(left, top, end, top + barHeight);
        canvas.drawRoundRect(rect, radius, radius, progressPaint);
        // Ascent is negative, so subtracting half of descent plus ascent puts the middle of the
        // glyphs on the view's vertical centre.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, end, baseline, textPaint);
    }
}
