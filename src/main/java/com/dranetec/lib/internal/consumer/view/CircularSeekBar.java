/*
 * setProgress and setCircleProgressColor update state and invalidate the view. onDraw then
 * recomputes the ring's bounds from the current size and draws the full grey track, followed by
 * the progress arc on top. Both paints share one stroke width of 3 dp.
 */
package com.dranetec.lib.internal.consumer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress from 0 to 100 as an arc drawn clockwise from the top over a grey track.
 */
public class CircularSeekBar extends View {
    private static final int MAX_PROGRESS = 100;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp in pixels, e.g. 9 px at density 3.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.GREEN);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by a full stroke width on each side, so the stroke, which is centred on the
        // bounds' edge, stays inside the view.
        float inset = progressPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // A start angle of -90 is the top; a progress of 25 sweeps 90 degrees clockwise.
        canvas.drawArc(bounds, -90, 360f * progress / MAX_PROGRESS, false, progressPaint);
    }
}
