package com.dranetec.lib.internal.consumer.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager as tall as its current page. The adapters tag each page "myview" + position and
 * request a layout when the primary page changes; a page without that tag counts by its height
 * only when no page carries the current tag.
 */
public class WrappingViewPager extends ViewPager {

    public WrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int currentHeight = -1;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            if (("myview" + getCurrentItem()).equals(child.getTag())) {
                currentHeight = child.getMeasuredHeight();
            }
        }
        int height = currentHeight >= 0 ? currentHeight : maxHeight;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
