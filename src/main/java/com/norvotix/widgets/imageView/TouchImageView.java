/*
 * Keeps all placement in imageMatrix and shows it through ScaleType.MATRIX. fitImage sets the
 * cover scale and the centring whenever the bitmap or the view size changes, and it resets zoom.
 * Pinch steps from the ScaleGestureDetector and one-finger drags in onTouchEvent post further
 * scaling and translation onto that matrix. Every change goes through applyMatrix, which shifts
 * the image back so no edge shows inside the view before it is displayed.
 */
package com.norvotix.widgets.imageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user frames with the fingers: pinch to zoom (1x to 4x of the fitted size), drag to
 * move. The image starts centred and scaled to cover the view, so what the view draws is always
 * filled by the picture.
 */
public class TouchImageView extends AppCompatImageView {

    public static final float MAX_ZOOM = 4f;

    public final Matrix imageMatrix = new Matrix();
    public final PointF lastTouch = new PointF();
    public ScaleGestureDetector scaleDetector;
    public float baseScale = 1f;
    /**
     * Zoom relative to the fitted scale, kept between 1 and MAX_ZOOM.
     */
    public float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays within 1..4: at zoom 3 a pinch factor of 1.5 is
                // cut to 4/3, ending at exactly 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                // Scales around the fingers' focus point, so the spot under them stays put.
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to cover the view and centres it.
     */
    public final void fitImage() {
        // Waits until there is a picture and the view has a size; setImageBitmap and onSizeChanged
        // both try again.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = getDrawable().getIntrinsicWidth();
        float dh = getDrawable().getIntrinsicHeight();
        // Cover scale, the larger of the two ratios. Example: a 400×300 view and a 200×200 image
        // give 2, which makes the image 400×400, shifted up by 50 px.
        baseScale = Math.max(getWidth() / dw, getHeight() / dh);
        zoom = 1f;
        imageMatrix.reset();
        imageMatrix.postScale(baseScale, baseScale);
        imageMatrix.postTranslate((getWidth() - dw * baseScale) / 2f, (getHeight() - dh * baseScale) / 2f);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so it can track pinches.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch in progress; lastTouch is still updated
                // below so the next drag step does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                    applyMatrix();
                }
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Takes the position of a finger that stays down: index 1 if the lifted one is 0,
                // else index 0.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(index), event.getY(index));
                break;
            default:
                break;
        }
        // Consumes every event so the view keeps receiving the whole gesture.
        return true;
    }

    /**
     * Keeps the image covering the view, then shows the matrix.
     */
    public final void applyMatrix() {
        if (getDrawable() != null) {
            float[] values = new float[9];
            imageMatrix.getValues(values);
            // Scaling is uniform, so the x scale serves both axes.
            float scale = values[Matrix.MSCALE_X];
            float width = getDrawable().getIntrinsicWidth() * scale;
            float height = getDrawable().getIntrinsicHeight() * scale;
            // Keeps the x translation between the view width minus the image width, and 0.
            // Example: with a view 400 wide and an image 800 wide, tx 50 moves back by 50 to 0,
            // and tx -500 moves by 100 to -400.
            float dx = Math.min(0, Math.max(getWidth() - width, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
            float dy = Math.min(0, Math.max(getHeight() - height, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
            imageMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(imageMatrix);
    }
}
