/*
 * Displays a word's picture with touch zoom: onTouchEvent feeds both detectors, which drive
 * zoomBy, panning and tap handling. On the first zoom or drag, useMatrix switches the view from
 * the owner's scale type to MATRIX, saving the fitted image matrix as baseMatrix. Every change
 * then goes through applyMatrix, which keeps the picture over the view and reports its place.
 * setImage resets the scale and hands the scale type back, so the next gesture starts from the new
 * picture's fitted matrix.
 */
package zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.AssetFiles;

/**
 * The full-screen picture of a word: pinch to zoom (1 to getMaxScale()), drag to move, double tap
 * to zoom in or back, single tap to close. setImage loads the app's picture (AssetFiles) on the
 * given background colour; the owner follows the zoom through its ZoomListener.
 */
public class ZoomImageView extends AppCompatImageView {

    /**
     * Upper bound that zoomBy clamps to; the lower bound is 1, the fitted size.
     */
    public static final float MAX_SCALE = 3f;

    public int appId;
    /**
     * Zoom relative to baseMatrix, kept within 1 to MAX_SCALE.
     */
    public float currentScale = 1f;
    public ZoomListener listener;
    public final Matrix matrix = new Matrix();
    /**
     * The image matrix at the moment matrix mode began; zoom returns to it exactly at scale 1.
     */
    public final Matrix baseMatrix = new Matrix();
    /**
     * ownerScaleType is only meaningful while this is true.
     */
    public boolean matrixMode = false;
    private ScaleType ownerScaleType;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector reporting the scroll and taps that
                // follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging only moves a zoomed picture; at scale 1 it stays fitted.
                if (currentScale > 1f) {
                    useMatrix();
                    // Scroll distances are the finger's movement reversed, so they are negated to
                    // move the picture with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed picture returns to 1 (at 2.5 the factor is 0.4); a fitted one doubles
                // around the tap.
                zoomBy(currentScale > 1f ? 1f / currentScale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only when no second tap follows, so a double tap does not close.
                if (listener != null) listener.onClose();
                return true;
            }
        });
    }

    public void setAppID(int appId) {
        this.appId = appId;
    }

    /** Shows picture imageIndex of the app, fitted, on backgroundColor. */
    public void setImage(int imageIndex, int backgroundColor) {
        setBackgroundColor(backgroundColor);
        String path = AssetFiles.getImageFile(getContext(), appId, imageIndex);
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
        currentScale = 1f;
        // Restored only if matrix mode was on, since ownerScaleType is set only then; a null
        // bitmap keeps the previous picture but still resets the scale.
        if (matrixMode) super.setScaleType(ownerScaleType);
        matrixMode = false;
    }

    public float getMaxScale() {
        return MAX_SCALE;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setGestureImageViewListener(ZoomListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onTouch(event.getX(), event.getY());
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always true so the view keeps receiving the whole gesture.
        return true;
    }

    /** From the scale type set by the owner to a free matrix that starts where the picture is. */
    public final void useMatrix() {
        if (!matrixMode) {
            // Copied from the current image matrix so the first zoom starts from where the scale
            // type drew the picture, with no jump.
            baseMatrix.set(getImageMatrix());
            matrix.set(baseMatrix);
            ownerScaleType = getScaleType();
            super.setScaleType(ScaleType.MATRIX);
            matrixMode = true;
        }
    }

    public final void zoomBy(float factor, float focusX, float focusY) {
        // Clamped to 1..MAX_SCALE: at 2.5 a pinch factor of 1.6 gives target 3 and applied 1.2; at
        // 3 any growing factor gives applied 1 and nothing changes.
        float target = Math.max(1f, Math.min(MAX_SCALE, currentScale * factor));
        float applied = target / currentScale;
        if (applied == 1f) return;
        useMatrix();
        matrix.postScale(applied, applied, focusX, focusY);
        currentScale = target;
        // At scale 1 the matrix is reset to baseMatrix, so rounding and panning leave no offset.
        if (currentScale == 1f) matrix.set(baseMatrix);
        applyMatrix();
        if (listener != null) listener.onScaleChanged(currentScale);
    }

    /** Keeps the picture over the view, then shows it and reports where it is. */
    public final void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The picture's bounds in view coordinates after the matrix.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            float dx = 0, dy = 0;
            // A picture at least as wide as the view must cover it: with left 20 it moves 20 left;
            // with left -600 and right 900 in a 1000 px view it moves 100 right.
            if (rect.width() >= getWidth()) {
                if (rect.left > 0) dx = -rect.left;
                else if (rect.right < getWidth()) dx = getWidth() - rect.right;
            } else {
                // A narrower one is centred: 800 wide at left 50 in a 1000 px view gives dx 50.
                dx = (getWidth() - rect.width()) / 2f - rect.left;
            }
            if (rect.height() >= getHeight()) {
                if (rect.top > 0) dy = -rect.top;
                else if (rect.bottom < getHeight()) dy = getHeight() - rect.bottom;
            } else {
                dy = (getHeight() - rect.height()) / 2f - rect.top;
            }
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
            if (listener != null) {
                RectF placed = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                matrix.mapRect(placed);
                // Offset of the picture's centre from the view's centre, 0 when centred.
                listener.onPositionChanged(placed.centerX() - getWidth() / 2f, placed.centerY() - getHeight() / 2f);
            }
        } else {
            // Without a drawable the matrix is set as it is.
            setImageMatrix(matrix);
        }
    }
}
