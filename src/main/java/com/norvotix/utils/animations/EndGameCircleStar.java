/*
 * Draws a half-circle progress gauge with a star that rides along its top edge, then keeps the
 * star spinning once it reaches the end. showProgress either animates progressAngle from 0 to
 * progress × 180 degrees or jumps straight there, calling invalidate so onDraw repaints the track
 * and progress arcs. onDraw then asks drawStar to work out the star's position for the current
 * angle. When the sweep ends, placeStarView moves the star into a separate ImageView in the parent
 * layout and spins it forever. setProgress must be called before showProgress, since showProgress
 * reads progress to pick its target angle.
 */
package com.norvotix.utils.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.norvotix.french6000.R;

import util.AppUtils;

import app.animation.FadeAnimator;

public class EndGameCircleStar extends View {

    public Paint paint = new Paint();
    public RectF arcRect = new RectF();
    public Bitmap starBitmap;
    public float starRadius;
    public float strokeWidth;
    public int trackColor;
    public int progressColor;
    /**
     * Degrees of arc currently swept, from 0 up to progress × 180. It is set by updateProgress
     * during the animation and read by onDraw and drawStar.
     */
    public int progressAngle;

    /**
     * When false, every drawStar call also repositions the separate star view, so redraws keep it
     * in step with the arc.
     */
    public boolean animateEnabled;
    /**
     * Top-left corner of the star bitmap, computed by drawStar and then reused by placeStarView to
     * position the ImageView.
     */
    public float starX;
    public float starY;
    /**
     * Fraction of the half circle to fill, defaulting to 1.0; for example, 0.5 gives a 90-degree
     * target.
     */
    public float progress;
    public ImageView starView;
    public boolean isRtl;

    public ValueAnimator progressAnimator; // Property animator for progress
    public ValueAnimator rotationAnimator;

    public EndGameCircleStar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initLayoutDirection();
    }

    public EndGameCircleStar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_end_game_star);
        trackColor = Color.parseColor("#D8CDD8");
        progressColor = Color.parseColor("#F4A61F"); // Yellow
        strokeWidth = AppUtils.dpToPx(15);
        progress = 1.0f;
        progressAngle = 0;
        animateEnabled = true;
        starRadius =  starBitmap.getWidth() / 2.0f;

        initLayoutDirection();
    }

    public final void initLayoutDirection() {
        isRtl = AppUtils.isNativeLanguageRtl(getContext());
    }

    private void updateRotation(ValueAnimator animation) {
        float rotation = (Float) animation.getAnimatedValue();
        starView.setRotation(rotation);
    }

    private void updateProgress(ValueAnimator animation) {
        progressAngle = (Integer) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * radius is the arc radius passed from onDraw. The star's angle is mirrored for right-to-left
     * layouts, so the star runs from the right end toward the left.
     */
    public final void drawStar(Canvas canvas, int radius) {
        int fixProgress;
        if (isRtl) {
            fixProgress = 180 - progressAngle;
        } else {
            fixProgress = progressAngle;
        }

        // Draw the moving star using rotated bitmap
        float scaledAngle = fixProgress * 1.0277778f;

        // Worked example: fixProgress 90 scales to 92.5, truncates to 92 and becomes 2 after
        // subtracting 90, which puts the star near the top. fixProgress 0 gives -90, where sin is
        // -1 and cos is 0, placing the star at the left end, x = starRadius + offsetX and y =
        // radius + offsetY.
        int pathAngle = (int) scaledAngle;
        pathAngle -= 90;

        double pathRadians = Math.toRadians(pathAngle);

        // These offsets center the arc's bounding square horizontally and shift the result by
        // starRadius, because starX and starY are the bitmap's corner rather than its center.
        int offsetX = ((getWidth() - radius * 2) / 2) - (int) starRadius;
        int offsetY = ((Math.min(getWidth(), getHeight()) - radius * 2) / 2) - (int) starRadius;

        starX = (float) (radius + Math.sin(pathRadians) * (radius - starRadius)) + offsetX;
        starY = (float) (radius - (radius - starRadius) * Math.cos(pathRadians)) + offsetY;

        String dbg = progressAngle + " " + fixProgress + " " + (int) scaledAngle + " " + starX + " " + starY;

        float maxAngle = progress * 180.0f;

        // The canvas star is only drawn while the sweep is still short of its target. Once
        // progressAngle reaches maxAngle, and also whenever progress is 0, the ImageView star
        // shows instead.
        if (progressAngle < (int) maxAngle) {
            Matrix matrix = new Matrix();
            matrix.postRotate(fixProgress, starBitmap.getWidth() / 2.0f, starBitmap.getHeight() / 2.0f);
            matrix.postTranslate(starX, starY);
            canvas.drawBitmap(starBitmap, matrix, paint);
        }

        if (!animateEnabled) {
            placeStarView();
        }
    }


    /**
     * This finds the star view by id in the parent. Only when it is missing does it create the
     * view, add it, position it instantly and start the endless rotation; an existing star is just
     * moved. Nothing happens while the view has no parent.
     */
    public final void placeStarView() {
        ViewGroup parentViewGroup = (ViewGroup) this.getParent();

        if (parentViewGroup != null) {

            ImageView oldStar = parentViewGroup.findViewById(R.id.starView);

            if (oldStar == null) {
                starView = new ImageView(getContext());
                starView.setId(R.id.starView);
                starView.setImageResource(R.drawable.ic_end_game_star);
                parentViewGroup.addView(starView);

                starView.animate().x(starX).y(starY).setDuration(0).start();

                float startPosition;
                float fixEndValue;

                // The spin starts next to the angle the canvas star last had and turns a full 360
                // degrees every 4000 ms. For example, progress 0.5 in a left-to-right layout
                // rotates from 89 to 449.
                if (isRtl) {
                    startPosition = 180.0f - (progress * 180.0f) + 1.0f;
                    fixEndValue = 180.0f - (progress * 180.0f) + 360.0f + 1.0f;
                } else {
                    startPosition = (progress * 180.0f) - 1.0f;
                    fixEndValue = (360 + (progress * 180.0f)) - 1.0f;
                }

                rotationAnimator = ValueAnimator.ofFloat(startPosition, fixEndValue);
                rotationAnimator.addUpdateListener(this::updateRotation);
                rotationAnimator.setDuration(4000); // Set animation duration
                rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator()); // Set animation interpolator
                rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
                rotationAnimator.start();
            } else {
                oldStar.animate().x(starX).y(starY).setDuration(0).start();
            }
        }
    }

    /**
     * This only stores the value; it takes effect the next time showProgress runs.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * With enabled set, the view fades in and the arc sweeps for 2000 ms after a 300 ms delay.
     * Otherwise the final angle is applied at once and the star view is placed immediately.
     */
    public void showProgress(boolean enabled) {
        animateEnabled = enabled;

        if (enabled) {
            setVisibility(VISIBLE);
            new FadeAnimator().fadeIn(this, 350, 0);

            progressAnimator = ValueAnimator.ofInt(0, (int) (progress * 180.0f)); // Set initial and final progress angle
            progressAnimator.addUpdateListener(this::updateProgress);
            progressAnimator.setStartDelay(300);
            progressAnimator.setDuration(2000); // Set animation duration
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator()); // Set animation interpolator
            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    String dbg = starX + " " + starY;
                    // Pinning the exact final angle makes the canvas star stop drawing and fills
                    // the arc, just before the star view takes over.
                    progressAngle = (int) (progress * 180.0f);
                    invalidate();
                    placeStarView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            progressAnimator.start();
        } else {
            setVisibility(VISIBLE);
            progressAngle = (int) (progress * 180.0f);
            invalidate();
            placeStarView();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise call placeStarView during detach.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }

        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }

        if (starView != null) {
            starView = null;
        }

        // These are recreated in onAttachedToWindow, which must run before the next onDraw because
        // drawing uses arcRect and starBitmap.
        paint = null;
        arcRect = null;
        starBitmap = null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (paint == null) {
            paint = new Paint();
        }
        if (arcRect == null) {
            arcRect = new RectF();
        }
        if (starBitmap == null) {
            starBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_end_game_star);
        }
    }



    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float diameter;
        float width = getWidth();
        float height = getHeight();

        // Despite its name, diameter holds the arc radius: half of the smaller side, less half the
        // stroke, so the stroke stays inside the view.
        if (width > height){
            diameter = (height / 2.0f) - strokeWidth / 2.0f;
        } else {
            diameter = (width / 2.0f) - strokeWidth / 2.0f;
        }

        // This local Paint shadows the field and is used only for the arcs; drawStar draws the
        // bitmap with the field.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE); // Stroke style
        paint.setStrokeCap(Paint.Cap.ROUND); // Set stroke cap to ROUND


        float cx = width / 2.0f;
        float cy = height / 2.0f;

        float startAngle, startFix;

        // This simplifies to diameter + strokeWidth / 2, so the arc's center sits at that distance
        // below the top whatever the view's height.
        float fy = cy - (cy - diameter - strokeWidth / 2.0f);

        // The left, top and right edges are pulled in by starRadius, but the bottom edge is not.
        arcRect.set(cx - diameter + starRadius, fy - diameter + starRadius, cx + diameter - starRadius, fy + diameter);

        // Draw arc (background)
        paint.setColor(trackColor);

        // Android measures angles clockwise from 3 o'clock. Starting at 180 with a positive sweep,
        // or at 0 with a negative one, traces the top half in opposite directions.
        if (isRtl) {
            startAngle = 0.0f;
            startFix = -180.0f;
        } else {
            startAngle = 180f;
            startFix = 180.0f;
        }
        canvas.drawArc(arcRect, startAngle, startFix, false, paint);

        // Draw arc (progress)
        paint.setColor(progressColor);

        // The progress arc shares the track's start point and grows by progressAngle in the same
        // direction.
        if (isRtl) {
            startAngle = 0.0f;
            startFix = -progressAngle;
        } else {
            startAngle = 180f;
            startFix = progressAngle;
        }

        canvas.drawArc(arcRect, startAngle, startFix , false, paint);

        // Draw the moving star using rotated bitmap
        drawStar(canvas, (int) diameter);
    }
}
