/*
 * Both methods drive a view's layout height frame by frame through an anonymous Animation and
 * request a layout after each step. expand ends at WRAP_CONTENT so the view can still resize
 * afterwards. collapse ends at GONE and resets the height to WRAP_CONTENT for the next expand.
 */
package com.dranetec.lib.internal.consumer.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shows and hides a view by growing or shrinking its height, 1 ms per dp.
 */
public class AnimationUtils {

    public static void expand(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        // Measures at the parent's exact width with unbounded height to learn the full height
        // before showing the view; a parent not yet laid out has width 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration in ms equals the height in dp: 300 px at density 2 gives 150 ms.
        animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // Uses the last measured height, so the view should already have been laid out; the height
        // then drops linearly to 0 before GONE is set.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }
}
