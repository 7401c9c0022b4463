/*
 * The constructor sets a 1 px paint in the divider colour. onDrawOver then draws a line across the
 * padded width under each attached child except the last, placed below that child's bottom margin.
 */
package com.dranetec.lib.internal.consumer.view.SelectExpectedPlace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dranetec.lib.R;

/**
 * Draws a one-pixel line under every row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.divider_color));
        paint.setStrokeWidth(1);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Works on the attached children, not adapter positions, so the last attached child gets
        // no line even when the adapter holds more rows below it.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            float y = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            canvas.drawLine(left, y, right, y, paint);
        }
    }
}
