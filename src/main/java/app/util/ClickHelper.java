/*
 * Gives a view press feedback and routes its clicks to a ClickListener. Each setter installs the
 * helper as the view's touch listener through enableFeedback, then wraps the listener in the
 * platform's click or long-click listener. onTouch turns the touch stream into press and release
 * calls. These share the pressed flag and restAlpha, so release puts back exactly the alpha that
 * press found.
 */
package app.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Click handling with press feedback for a view. While the finger is down the view is dimmed to
 * the pressed alpha and, when animate is set, shrinks a little; both are undone on release or
 * cancel. A click (or long click) on the view calls the listener set last.
 */
public class ClickHelper implements View.OnTouchListener {

    /**
     * A multiplier, not an absolute alpha: a view at alpha 0.8 is drawn at 0.4 while pressed.
     */
    public static final float DEFAULT_PRESSED_ALPHA = 0.5f;
    public static final float PRESSED_SCALE = 0.95f;

    public interface ClickListener {
        boolean onClick(View view);
    }

    public interface ClickCallback {
        boolean onClick(View view);
    }

    public final View view;
    public final boolean animate;
    public final float pressedAlpha;
    /**
     * The alpha read at the last press; it stays 1 until the first press.
     */
    public float restAlpha = 1f;
    /**
     * Guards press and release so each runs once per gesture.
     */
    public boolean pressed;

    public ClickHelper(View view, boolean animate) {
        this(view, animate, DEFAULT_PRESSED_ALPHA);
    }

    public ClickHelper(View view, boolean animate, float pressedAlpha) {
        this.view = view;
        this.animate = animate;
        this.pressedAlpha = pressedAlpha;
    }

    public ClickHelper setClickListener(final ClickListener listener) {
        enableFeedback();
        // A null listener removes the click listener, yet the touch feedback set just above stays
        // on. The boolean the listener returns is dropped here.
        view.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        return this;
    }

    public ClickHelper setListener(ClickListener listener) {
        return setClickListener(listener);
    }

    public ClickHelper attach(ClickListener listener) {
        return setClickListener(listener);
    }

    public ClickHelper setOnClickListener(ClickListener listener) {
        return setClickListener(listener);
    }

    public ClickHelper setOnClickAction(ClickListener listener) {
        return setClickListener(listener);
    }

    public ClickHelper setCallback(final ClickCallback callback) {
        return setClickListener(callback == null ? null : new ClickListener() {
            @Override
            public boolean onClick(View v) {
                return callback.onClick(v);
            }
        });
    }

    public ClickHelper setLongClickListener(final ClickListener listener) {
        enableFeedback();
        view.setOnLongClickListener(listener == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onClick(v);
                // Returning true marks the long click as consumed, so the platform does not also
                // deliver a click on release.
                return true;
            }
        });
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void enableFeedback() {
        // A view holds one touch listener, so this replaces any other touch listener set on it.
        view.setOnTouchListener(this);
    }

    /**
     * Only draws the pressed state; returns false so that the view still delivers its click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                press(v);
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the view's bounds ends the feedback early; coming back inside does not
                // press again, because only ACTION_DOWN presses.
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                    release(v);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release(v);
                break;
        }
        return false;
    }

    public final void press(View v) {
        // Without this guard a second down would save the already dimmed alpha: 0.8 becomes 0.4,
        // then 0.2, and release would restore only 0.4.
        if (pressed) return;
        pressed = true;
        restAlpha = v.getAlpha();
        v.setAlpha(restAlpha * pressedAlpha);
        if (animate) {
            v.setScaleX(PRESSED_SCALE);
            v.setScaleY(PRESSED_SCALE);
        }
    }

    public final void release(View v) {
        if (!pressed) return;
        pressed = false;
        // Restores the saved alpha rather than 1, so a view dimmed on purpose keeps its own alpha.
        v.setAlpha(restAlpha);
        if (animate) {
            v.setScaleX(1f);
            v.setScaleY(1f);
        }
    }
}
