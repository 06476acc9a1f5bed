/*
 * Draws a circle cut into one equal sector per item, each tinted by selection or completion and
 * edged with its own progress arc, inside a ring of three overlapping progress arcs and around an
 * inner disc with an optional picture. Touches go through indexAt, which maps a point to a sector
 * index or to the CENTRE or OUTSIDE code. select reports an item's id, or the bare code, to
 * onSelected, and lifting the finger reports the same to onClicked. Optional auto selection steps
 * through the sectors on the view's handler until the first touch or detach; prepareMenu then
 * startMenu begin a run, optionally growing the circle from nothing.
 */
package com.norvotix.widgets.circleMenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.circle.CircleItem;

/**
 * The game circle of a subtopic: one sector per game with its progress, the subtopic's progress
 * rings (known, active, inactive) around it and its picture in the centre. Touching a sector
 * selects its game (onSelected with the game id, -2 for the centre, -3 when the touch leaves the
 * circle); lifting the finger on it opens it (onClicked with the same id). With auto selection the
 * sectors are selected one after another until the user touches the circle.
 */
public class CircleMenuView extends View {

    /**
     * Both callbacks get an item id, or CENTRE or OUTSIDE as they are; their boolean results are
     * not read here.
     */
    public interface OnSelectedListener {
        boolean onSelected(int id);

        boolean onClicked(int id);
    }

    /**
     * Negative codes that cannot be list indexes; select and the touch-up handler pass them on
     * unchanged in place of an item id.
     */
    public static final int CENTRE = -2;
    public static final int OUTSIDE = -3;

    public ArrayList<CircleItem> items = new ArrayList<>();
    public OnSelectedListener listener;
    /**
     * Fractions of the outer ring; each is capped at 1 when drawn, so 1.5 shows a full ring.
     */
    public float knowProgress, activeProgress, inactiveProgress;
    public Drawable centreImage;
    public int circleType;
    public int hintDuration;
    public int knowColor, marginColor, progressBackgroundColor, progressColor, backgroundColor, unfinishedColor,
            finishedColor, clickedColor, linesColor, waveCenterColor, inactiveColor, activeColor;
    /**
     * Read only by prepareMenu and startMenu, so it must be set before those are called.
     */
    public boolean animatingIn;
    public boolean autoSelection;
    /**
     * -1 means no sector is selected; the first auto step goes to (−1 + 1) % n = 0.
     */
    public int selectedIndex = -1;
    public boolean pressed;
    /**
     * Scales the drawn radius from 0 to 1; indexAt ignores it and always uses the full radius.
     */
    public float reveal = 1f;
    public final Handler handler = new Handler();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    /**
     * Selects the next sector, wrapping past the last, then posts itself again, so it loops until
     * autoSelection is turned off, the list is empty, or its callbacks are removed.
     */
    public final Runnable autoSelect = new Runnable() {
        @Override
        public void run() {
            if (!autoSelection || items.isEmpty()) {
                return;
            }
            select((selectedIndex + 1) % items.size());
            // Waits hintDuration milliseconds, or 7000 when that is zero or negative.
            handler.postDelayed(this, hintDuration > 0 ? hintDuration : 7000);
        }
    };

    public CircleMenuView(Context context) {
        super(context);
    }

    public CircleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list is stored, not copied; later changes to it appear on the next draw.
     */
    public void setListItems(ArrayList<CircleItem> items) {
        this.items = items;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters below, this stores the value without invalidating, so it shows on the
     * next redraw.
     */
    public void setKnowProgress(float progress) {
        knowProgress = progress;
    }

    public void setActiveProgress(float progress) {
        activeProgress = progress;
    }

    public void setInactiveProgress(float progress) {
        inactiveProgress = progress;
    }

    /**
     * A resource id of 0 or less clears the picture.
     */
    public void setCenterImage(int resId) {
        centreImage = resId > 0 ? ContextCompat.getDrawable(getContext(), resId) : null;
    }

    public void setCircleType(int circleType) {
        this.circleType = circleType;
    }

    public void setHintDuration(int hintDuration) {
        this.hintDuration = hintDuration;
    }

    public void setKnowColor(int color) {
        knowColor = color;
    }

    public void setMarginColor(int color) {
        marginColor = color;
    }

    public void setProgressBackgroundColor(int color) {
        progressBackgroundColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    /**
     * Overrides View's method: the colour is kept for the drawn disc instead of being set as the
     * view's background, and a redraw is requested.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setUnfinishedColor(int color) {
        unfinishedColor = color;
    }

    public void setFinishedColor(int color) {
        finishedColor = color;
    }

    public void setClickedColor(int color) {
        clickedColor = color;
    }

    public void setLinesColor(int color) {
        linesColor = color;
    }

    public void setWaveCenterColor(int color) {
        waveCenterColor = color;
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
    }

    public void setActiveColor(int color) {
        activeColor = color;
    }

    public void setAnimatingIn(boolean animatingIn) {
        this.animatingIn = animatingIn;
    }

    public void setAutoSelection(boolean autoSelection) {
        this.autoSelection = autoSelection;
    }

    /**
     * Resets the selection; an animated start draws the sectors from nothing.
     */
    public void prepareMenu() {
        selectedIndex = -1;
        reveal = animatingIn ? 0f : 1f;
        // Stops any auto selection loop left from an earlier run before startMenu may post it
        // again.
        handler.removeCallbacks(autoSelect);
    }

    public void startMenu() {
        if (animatingIn) {
            // Grows reveal from 0 to 1 over 400 ms, redrawing on each frame so the circle expands
            // from its centre.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    reveal = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            reveal = 1f;
        }
        if (autoSelection) {
            // Posted without delay, so the first sector is selected on the next message loop pass.
            handler.post(autoSelect);
        }
        invalidate();
    }

    public final void select(int index) {
        selectedIndex = index;
        if (listener != null) {
            // Only a real index is turned into an item id; CENTRE, OUTSIDE and -1 reach the
            // listener as they are.
            listener.onSelected(index >= 0 && index < items.size() ? items.get(index).getId() : index);
        }
        invalidate();
    }

    /**
     * The sector under (x, y): its index, CENTRE inside the inner circle, OUTSIDE beyond the
     * circle.
     */
    public final int indexAt(float x, float y) {
        // Uses the full radius, not the reveal-scaled one, so hit testing ignores the grow
        // animation.
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        double distance = Math.hypot(x - cx, y - cy);
        if (distance > radius) {
            return OUTSIDE;
        }
        // The 0.35 factor must match the inner disc radius in onDraw; with no items every inside
        // touch counts as the centre.
        if (distance < radius * 0.35f || items.isEmpty()) {
            return CENTRE;
        }
        // atan2 measures from the right (3 o'clock) and grows clockwise on screen; adding 90 makes
        // 0 the top, matching the -90 start of the drawn sectors.
        double angle = Math.toDegrees(Math.atan2(y - cy, x - cx)) + 90;
        if (angle < 0) {
            angle += 360;
        }
        // Example with 4 items: a touch at lower right gives atan2 45, plus 90 is 135, and 135 /
        // 90 = 1.5 gives index 1, the sector drawn from 0 to 90 degrees. The modulo folds an angle
        // of exactly 360 back to 0.
        return (int) (angle / (360.0 / items.size())) % items.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first touch ends auto selection for good; only setAutoSelection and
                // startMenu can start it again.
                autoSelection = false;
                handler.removeCallbacks(autoSelect);
                pressed = true;
                select(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Reports only when the finger crosses into another sector or out of the circle,
                // not on each move event.
                if (index != selectedIndex) {
                    select(index);
                }
                return true;
            case MotionEvent.ACTION_UP:
                pressed = false;
                // Uses the index under the lifted finger, not the last selection; lifting outside
                // the circle opens nothing, while the centre passes CENTRE to onClicked.
                if (index != OUTSIDE && listener != null) {
                    listener.onClicked(index >= 0 ? items.get(index).getId() : index);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes pending posts so the auto selection loop does not keep running after the view
        // leaves the window.
        handler.removeCallbacks(autoSelect);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // A radius of 0, as after an animated prepareMenu, draws nothing.
        float radius = Math.min(cx, cy) * reveal;
        if (radius <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, paint);

        // Ring width is 6% of the radius; the sectors are inset by it so they sit inside the outer
        // progress ring.
        float ring = radius * 0.06f;
        bounds.set(cx - radius + ring, cy - radius + ring, cx + radius - ring, cy + radius - ring);
        if (!items.isEmpty()) {
            float sweep = 360f / items.size();
            for (int i = 0; i < items.size(); i++) {
                CircleItem item = items.get(i);
                paint.setStyle(Paint.Style.FILL);
                // Selection colour wins over completion; progress of 100 or more counts as
                // finished.
                paint.setColor(i == selectedIndex ? clickedColor : item.getProgress() >= 100 ? finishedColor : unfinishedColor);
                canvas.drawArc(bounds, -90 + i * sweep, sweep, true, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ring / 2);
                paint.setColor(progressColor);
                // Each sector's own progress arc sweeps the same share of the sector, capped at
                // 100%; for example 50 on a 90 degree sector covers 45 degrees.
                canvas.drawArc(bounds, -90 + i * sweep, sweep * Math.min(100f, item.getProgress()) / 100f, false, paint);
                paint.setColor(linesColor);
                paint.setStrokeWidth(2);
                // Drawn with the centre included, so the lines mark the sector's two radii as well
                // as its arc.
                canvas.drawArc(bounds, -90 + i * sweep, sweep, true, paint);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    // Icons sit on the sector's middle angle at 65% of the radius, in a square of
                    // half-side 18% of the radius.
                    double middle = Math.toRadians(-90 + (i + 0.5) * sweep);
                    float size = radius * 0.18f;
                    float ix = cx + (float) Math.cos(middle) * radius * 0.65f;
                    float iy = cy + (float) Math.sin(middle) * radius * 0.65f;
                    icon.setBounds((int) (ix - size), (int) (iy - size), (int) (ix + size), (int) (iy + size));
                    icon.draw(canvas);
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        bounds.set(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2, cy + radius - ring / 2);
        paint.setColor(progressBackgroundColor);
        // Track first, then inactive, active and know from the top; each later arc covers the
        // earlier ones where they overlap.
        canvas.drawArc(bounds, -90, 360, false, paint);
        paint.setColor(inactiveColor);
        canvas.drawArc(bounds, -90, 360 * Math.min(1f, inactiveProgress), false, paint);
        paint.setColor(activeColor);
        canvas.drawArc(bounds, -90, 360 * Math.min(1f, activeProgress), false, paint);
        paint.setColor(knowColor);
        canvas.drawArc(bounds, -90, 360 * Math.min(1f, knowProgress), false, paint);

        // Same 35% as the centre test in indexAt; it is tinted with the selection colour when
        // CENTRE is selected.
        float inner = radius * 0.35f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectedIndex == CENTRE ? clickedColor : waveCenterColor);
        canvas.drawCircle(cx, cy, inner, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(marginColor);
        canvas.drawCircle(cx, cy, inner, paint);
        if (centreImage != null) {
            int size = (int) (inner * 0.7f);
            centreImage.setBounds((int) cx - size, (int) cy - size, (int) cx + size, (int) cy + size);
            centreImage.draw(canvas);
        }
    }
}
