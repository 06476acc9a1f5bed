/*
 * A full-size view whose onDraw depends on mode and on phase, which one ValueAnimator moves from 0
 * to 1 once per show call. Each show method sets the mode and its coordinates and then calls run,
 * which replaces any running animation. Nothing repeats, so each scene draws its last frame until
 * another show call or detachment. All sizes scale from a 16 dp unit.
 */
package app.tutorial;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Drawing layer of a pointer hint: a dimmed screen (overlay scene), a pulsing dot on a point with
 * the pointing finger (a filled circle) beside it, or the finger moving from one point to another
 * (drag scene). A delayed scene fades in.
 */
public class SceneOverlayView extends View {

    public static final int MODE_NONE = 0, MODE_OVERLAY = 1, MODE_POINT = 2, MODE_MOVE = 3;

    public int mode = MODE_NONE;
    public float x1, y1, x2, y2;
    public boolean showHand = true;
    public float phase;
    public ValueAnimator animator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneOverlayView(Activity activity) {
        super(activity);
    }

    public void showOverlay(boolean delayed, int width, int height) {
        mode = MODE_OVERLAY;
        x1 = width / 2f;
        y1 = height / 2f;
        run(delayed, 1200);
    }

    public void showPoint(boolean delayed, float x, float y, int screenHeight, boolean noHand) {
        mode = MODE_POINT;
        x1 = x;
        y1 = y;
        showHand = !noHand;
        run(delayed, 900);
    }

    public void showMove(int gameId, boolean delayed, float fromX, float toX, float fromY, float toY) {
        mode = MODE_MOVE;
        x1 = fromX;
        x2 = toX;
        y1 = fromY;
        y2 = toY;
        showHand = true;
        run(delayed, 1500);
    }

    public final void run(boolean delayed, long duration) {
        // Cancelling first leaves one animator writing phase, so a new scene cannot flicker with
        // the old one's values.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        // A delayed scene starts its 0-to-1 sweep 300 ms after run is called; phase keeps its
        // previous value until then.
        animator.setStartDelay(delayed ? 300 : 0);
        animator.addUpdateListener(animation -> {
            phase = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer calls invalidate on a view that has left the window.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 16 dp in pixels: at density 2 the unit is 32 px.
        float unit = getResources().getDisplayMetrics().density * 16;
        switch (mode) {
            case MODE_OVERLAY:
                // The dim grows from clear to alpha 120 of 255. At phase 0.5 the alpha is 60.
                canvas.drawColor(Color.argb((int) (120 * phase), 0, 0, 0));
                break;
            case MODE_POINT:
                paint.setColor(Color.argb((int) (160 * (1 - phase)), 255, 255, 255));
                // The dot grows as it fades: at unit 32 its radius goes from 16 px to 48 px while
                // its alpha drops from 160 to 0.
                canvas.drawCircle(x1, y1, unit * (0.5f + phase), paint);
                if (showHand) drawHand(canvas, x1, y1, unit);
                break;
            case MODE_MOVE:
                // Straight-line travel: from x 100 to 300, phase 0.25 places the hand at x 150.
                drawHand(canvas, x1 + (x2 - x1) * phase, y1 + (y2 - y1) * phase, unit);
                break;
            default:
                break;
        }
    }

    public final void drawHand(Canvas canvas, float x, float y, float unit) {
        // The finger is a circle 0.7 unit wide, offset 0.6 unit right and down from the point, so
        // it sits beside the dot instead of covering it. It shares paint with the dot and resets
        // the colour each call.
        paint.setColor(Color.rgb(255, 204, 128));
        canvas.drawCircle(x + unit * 0.6f, y + unit * 0.6f, unit * 0.7f, paint);
    }
}
