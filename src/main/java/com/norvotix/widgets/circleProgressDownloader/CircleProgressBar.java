/*
 * Draws a filled disc, a grey ring track and three arcs from the top, inactive then active then
 * know, each painted over the last. Setters store target and starting values only; nothing moves
 * until refreshProgress jumps straight to the targets or startProgressAnimation eases from the
 * starting values to them. The shown fields are the single state onDraw reads, and only those two
 * methods write them.
 */
package com.norvotix.widgets.circleProgressDownloader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Progress ring of a dashboard topic or subtopic: a filled disc, a ring track, and three arcs from
 * the top (inactive, active, know; values 0 to 1) drawn over each other. The values move from
 * their "from" values to the set values when animated, or are shown at once on refresh.
 */
public class CircleProgressBar extends View {

    public int discColor = Color.TRANSPARENT;
    public int ringColor = Color.LTGRAY;
    /**
     * Arc colours take effect on the next redraw; these setters do not invalidate.
     */
    public int inactiveColor = Color.GRAY, activeColor = Color.BLUE, knowColor = Color.GREEN;

    /**
     * Target values. Setting them changes nothing on screen until refreshProgress or an animation
     * runs.
     */
    public float progressInactive, progressActive, progressKnow;
    /**
     * Start points of the next animation; they are not taken from what is shown, so they must be
     * set before startProgressAnimation for a smooth change.
     */
    public float inactiveFrom, activeFrom, knowFrom;
    // what is drawn now
    public float shownInactive, shownActive, shownKnow;

    public ValueAnimator animator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overrides View's method: the colour fills the disc inside the ring, not the view's
     * background.
     */
    @Override
    public void setBackgroundColor(int color) {
        discColor = color;
        invalidate();
    }

    public void setRingColor(int color) {
        ringColor = color;
        invalidate();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
    }

    public void setActiveColor(int color) {
        activeColor = color;
    }

    public void setKnowColor(int color) {
        knowColor = color;
    }

    public void setProgressInactive(float progress) {
        progressInactive = progress;
    }

    public void setProgressActive(float progress) {
        progressActive = progress;
    }

    public void setProgressKnow(float progress) {
        progressKnow = progress;
    }

    public void setProgressInactiveFrom(float progress) {
        inactiveFrom = progress;
    }

    public void setProgressActiveFrom(float progress) {
        activeFrom = progress;
    }

    public void setProgressKnowFrom(float progress) {
        knowFrom = progress;
    }

    /**
     * Shows the set values without animation.
     */
    public void refreshProgress() {
        // Cancels a running animation first, or its next frame would overwrite the values set
        // here.
        if (animator != null) animator.cancel();
        shownInactive = progressInactive;
        shownActive = progressActive;
        shownKnow = progressKnow;
        invalidate();
    }

    public void setProgressImmediate() {
        refreshProgress();
    }

    public void startAnimation(long duration) {
        // The long duration is cast to int.
        startProgressAnimation((int) duration);
    }

    public void startProgressAnimation(int duration) {
        // Only one animation runs at a time; a new one replaces the old from its own starting
        // values.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            // Linear blend by the eased fraction. Example: knowFrom 0.2, target 0.6 and f 0.5 give
            // 0.4.
            shownInactive = inactiveFrom + (progressInactive - inactiveFrom) * f;
            shownActive = activeFrom + (progressActive - activeFrom) * f;
            shownKnow = knowFrom + (progressKnow - knowFrom) * f;
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least 2 px, otherwise a tenth of the smaller side. Example: 100 px gives stroke 10
        // and bounds 10..90; the ring, centred on the bounds, covers 5..15 from each edge.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(discColor);
        canvas.drawOval(bounds, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        canvas.drawOval(bounds, paint);
        drawArc(canvas, shownInactive, inactiveColor);
        drawArc(canvas, shownActive, activeColor);
        drawArc(canvas, shownKnow, knowColor);
    }

    public final void drawArc(Canvas canvas, float progress, int color) {
        // Zero or negative values draw no arc, and values above 1 are capped at a full circle.
        if (progress <= 0) return;
        paint.setColor(color);
        canvas.drawArc(bounds, -90f, 360f * Math.min(progress, 1f), false, paint);
    }
}
