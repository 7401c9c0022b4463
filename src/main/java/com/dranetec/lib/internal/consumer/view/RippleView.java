/*
 * performClick runs the normal click handling, then animates the radius field from 0 to half the
 * view's diagonal over 300 ms. Each frame invalidates the view, and dispatchDraw paints a
 * translucent circle of that radius over the children. At the end the radius returns to 0 and the
 * listener, if set, is called.
 */
package com.dranetec.lib.internal.consumer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that answers a click with a ripple growing from its centre; the
 * OnRippleCompleteListener is told once the ripple has finished.
 */
public class RippleView extends RelativeLayout {
    private static final int RIPPLE_DURATION = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private OnRippleCompleteListener onRippleCompleteListener;

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black, drawn over the children, so it darkens them rather than hiding them.
        paint.setColor(0x33000000);
        setClickable(true);
        setWillNotDraw(false);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.onRippleCompleteListener = listener;
    }

    @Override
    public boolean performClick() {
        // The click result is returned at once and the listener hears later. Each click starts its
        // own animator, so quick repeated clicks run overlapping animations that write the same
        // radius.
        boolean handled = super.performClick();
        // Half the diagonal reaches the corners from the centre: a 300 by 400 view gives a radius
        // of 250.
        ValueAnimator animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()) / 2);
        animator.setDuration(RIPPLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                radius = 0;
                invalidate();
                if (onRippleCompleteListener != null) {
                    onRippleCompleteListener.onComplete(RippleView.this);
                }
            }
        });
        animator.start();
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
