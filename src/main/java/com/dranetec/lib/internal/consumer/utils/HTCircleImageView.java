/*
 * Rebuilds a circular clip path on every draw from the current size, then lets ImageView draw the
 * centre-cropped image inside it.
 */
package com.dranetec.lib.internal.consumer.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the largest circle that fits its bounds (round profile pictures).
 */
public class HTCircleImageView extends ImageView {
    private final Path clipPath = new Path();

    public HTCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path field is reused, so it is reset first; save and restore keep the clip from
        // affecting later drawing on the canvas.
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
