/*
 * Draws a filled disc with a microphone (a rounded body and a short stem) at its centre.
 * startListening runs a repeating animator that moves pulse from 0 to 1 and back every 700 ms,
 * redrawing on each update. onDraw scales the disc's radius to between 85% and 100% of its base by
 * that pulse. stopListening cancels the animator and resets pulse to 0; detaching from the window
 * does the same, so the animator does not outlive the view.
 */
package com.norvotix.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The microphone button of the pronunciation check: a disc with a microphone shape that pulses
 * while the app listens.
 */
public class speechMicView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF mic = new RectF();
    public int backgroundColor = 0xFFE0E0E0;
    public int iconColor = 0xFF4A4A4A;
    /**
     * A value of 0 or less means the base radius is half of the view's smaller side.
     */
    public int size;
    public float pulse;
    public ValueAnimator animator;

    public speechMicView(Context context) {
        super(context);
    }

    public speechMicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int backgroundColor, int iconColor, int size) {
        this.backgroundColor = backgroundColor;
        this.iconColor = iconColor;
        this.size = size;
        invalidate();
    }

    public void startListening() {
        // Cancels any earlier animator so that two of them never write pulse at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(700);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulse = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopListening() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        pulse = 0f;
        invalidate();
    }

    public void startAnimation() {
        startListening();
    }

    public void stopAnimation() {
        stopListening();
    }

    @Override
    public void onDetachedFromWindow() {
        stopListening();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // On a 200 x 100 view with size 0, the base radius is 50, so at pulse 0.5 the radius is 50
        // × 0.925 = 46.25.
        float radius = (size > 0 ? size / 2f : Math.min(cx, cy)) * (0.85f + 0.15f * pulse);
        // Keeps the disc inside the view: a size of 300 gives a base radius of 150, which is cut
        // to 50 on a 200 x 100 view.
        radius = Math.min(radius, Math.min(cx, cy));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(iconColor);
        float w = radius * 0.3f, h = radius * 0.55f;
        // The body is 0.3r wide and 0.55r tall, centred horizontally and raised by 0.1r, so the
        // stem drawn below fits inside the disc.
        mic.set(cx - w / 2, cy - h / 2 - radius * 0.1f, cx + w / 2, cy + h / 2 - radius * 0.1f);
        canvas.drawRoundRect(mic, w / 2, w / 2, paint);
        // The stem is 0.08r wide and runs 0.25r down from the body's bottom edge.
        canvas.drawRect(cx - radius * 0.04f, mic.bottom, cx + radius * 0.04f, mic.bottom + radius * 0.25f, paint);
    }
}
