package com.norvotix.widgets.svg;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import drawing.PathItem;

/**
 * Draws a letter from its stroke paths and lets the learner trace it.
 * <p>
 * The letter's shape (the filled paths) and its strokes come in the paths file's 100 x 100 box
 * and are scaled to the view. startAnimation draws the strokes one after another, stepDuration
 * each. In tracing mode (loadPaths) step 3 shows the shape and dashed guides, step 4 the shape
 * only and step 5 nothing; the learner's finger paints, and a trace that covers the strokes
 * finishes the letter (onPaintFinished(true)); as many tries as there are strokes without covering
 * them finish it as missed (onPaintFinished(false)). loadCompletedPaths shows the finished letter.
 */
public class CustomSvgView extends View {

    public interface OnPaintListener {
        void onPaintFinished(boolean startRecording);

        void onPaintStarted();
    }

    public static final float BOX = 100f;
    public static final float COVERED_SHARE = 0.8f;
    public static final float TOUCH_TOLERANCE = 0.12f;

    public final List<Path> shapes = new ArrayList<>();
    public final List<Path> strokes = new ArrayList<>();
    public final List<Path> secondStrokes = new ArrayList<>();
    public final List<float[]> strokePoints = new ArrayList<>();
    public final List<Path> userPaths = new ArrayList<>();
    public final List<float[]> userPoints = new ArrayList<>();
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint userPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();

    public long stepDuration = 1500L;
    public int step = 3;
    public boolean tracing;
    public boolean completed;
    public boolean finished;
    public boolean showGuides;
    public int tries;
    public float animationProgress = -1f;
    public ValueAnimator animator;
    public OnPaintListener paintListener;
    public Path currentUserPath;

    public CustomSvgView(Context context) {
        this(context, null);
    }

    public CustomSvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(0xFFE0E0E0);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xFF9E9E9E);
        guidePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFF9800);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        userPaint.setStyle(Paint.Style.STROKE);
        userPaint.setColor(0xFF582E54);
        userPaint.setStrokeCap(Paint.Cap.ROUND);
        userPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setStepDuration(long stepDuration) {
        this.stepDuration = stepDuration;
    }

    public void setPaintListener(OnPaintListener paintListener) {
        this.paintListener = paintListener;
    }

    /**
     * Shows the animation of two forms of a letter (capital, then small); nothing is traced.
     */
    public void setPaths(List<PathItem> first, List<PathItem> second) {
        clearPaths();
        tracing = false;
        addPaths(first, strokes);
        addPaths(second, secondStrokes);
        invalidate();
    }

    /**
     * The finished letter: its shape and strokes drawn, nothing to trace.
     */
    public void loadCompletedPaths(List<PathItem> fill, List<PathItem> stroke) {
        clearPaths();
        tracing = false;
        completed = true;
        addPaths(fill, shapes);
        addPaths(stroke, strokes);
        invalidate();
    }

    /**
     * The letter to trace at the given step (3 shape and guides, 4 shape, 5 nothing shown).
     */
    public void loadPaths(int step, List<PathItem> fill, List<PathItem> stroke) {
        clearPaths();
        this.step = step;
        tracing = true;
        showGuides = step == 3;
        addPaths(fill, shapes);
        addPaths(stroke, strokes);
        invalidate();
    }

    /**
     * Samples the strokes, in the file's box, for checking a trace.
     */
    public void prepare() {
        strokePoints.clear();
        for (Path stroke : strokes) {
            PathMeasure measure = new PathMeasure(stroke, false);
            float[] pos = new float[2];
            do {
                float length = measure.getLength();
                int samples = Math.max(2, (int) (length / 4f));
                for (int i = 0; i <= samples; i++) {
                    measure.getPosTan(length * i / samples, pos, null);
                    strokePoints.add(new float[]{pos[0], pos[1]});
                }
            } while (measure.nextContour());
        }
    }

    /**
     * Clears the learner's trace so the letter can be traced again.
     */
    public void reset() {
        userPaths.clear();
        userPoints.clear();
        currentUserPath = null;
        finished = false;
        tries = 0;
        animationProgress = -1f;
        invalidate();
    }

    /**
     * Shows the dashed guides over the letter, as step 3 does.
     */
    public void showHint() {
        showGuides = true;
        invalidate();
    }

    public void startAnimation() {
        stopAnimator();
        final int count = strokes.size() + secondStrokes.size();
        if (count == 0) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, count);
        animator.setDuration(stepDuration * count);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void release() {
        stopAnimator();
        paintListener = null;
    }

    public final void stopAnimator() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    public final void clearPaths() {
        shapes.clear();
        strokes.clear();
        secondStrokes.clear();
        strokePoints.clear();
        completed = false;
        showGuides = false;
        reset();
    }

    public final void addPaths(List<PathItem> items, List<Path> target) {
        if (items != null) {
            for (PathItem item : items) {
                target.add(item.getPath());
            }
        }
    }

    /**
     * The scale from the file's box to the view, centring the box.
     */
    public final float updateMatrix() {
        float scale = Math.min(getWidth(), getHeight()) / BOX;
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - BOX * scale) / 2f, (getHeight() - BOX * scale) / 2f);
        return scale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateMatrix();
        canvas.save();
        canvas.concat(matrix);
        strokePaint.setStrokeWidth(6f);
        guidePaint.setStrokeWidth(1.5f);
        guidePaint.setPathEffect(new DashPathEffect(new float[]{3f, 3f}, 0f));
        userPaint.setStrokeWidth(8f);
        if (step != 5 || completed) {
            for (Path shape : shapes) {
                canvas.drawPath(shape, shapePaint);
            }
        }
        if (showGuides) {
            for (Path stroke : strokes) {
                canvas.drawPath(stroke, guidePaint);
            }
        }
        if (completed && animationProgress < 0) {
            for (Path stroke : strokes) {
                canvas.drawPath(stroke, strokePaint);
            }
        }
        if (animationProgress >= 0) {
            drawAnimated(canvas);
        }
        for (Path path : userPaths) {
            canvas.drawPath(path, userPaint);
        }
        canvas.restore();
    }

    /**
     * Draws the strokes finished so far and the running one up to its share of the step.
     */
    public final void drawAnimated(Canvas canvas) {
        List<Path> all = new ArrayList<>(strokes);
        all.addAll(secondStrokes);
        int done = (int) animationProgress;
        for (int i = 0; i < all.size(); i++) {
            if (i < done) {
                canvas.drawPath(all.get(i), strokePaint);
            } else if (i == done) {
                PathMeasure measure = new PathMeasure(all.get(i), false);
                Path part = new Path();
                measure.getSegment(0f, measure.getLength() * (animationProgress - done), part, true);
                canvas.drawPath(part, strokePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracing || finished || getWidth() == 0) {
            return false;
        }
        updateMatrix();
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(point);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (userPaths.isEmpty() && paintListener != null) {
                    paintListener.onPaintStarted();
                }
                currentUserPath = new Path();
                currentUserPath.moveTo(point[0], point[1]);
                userPaths.add(currentUserPath);
                userPoints.add(point);
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentUserPath != null) {
                    currentUserPath.lineTo(point[0], point[1]);
                    userPoints.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentUserPath = null;
                tries++;
                checkTrace();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The share of the strokes' sample points that lie within reach of the learner's trace.
     */
    public float getCoveredShare() {
        if (strokePoints.isEmpty()) {
            prepare();
        }
        if (strokePoints.isEmpty()) {
            return 0f;
        }
        float reach = BOX * TOUCH_TOLERANCE;
        int covered = 0;
        for (float[] target : strokePoints) {
            for (float[] touch : userPoints) {
                float dx = target[0] - touch[0], dy = target[1] - touch[1];
                if (dx * dx + dy * dy <= reach * reach) {
                    covered++;
                    break;
                }
            }
        }
        return covered / (float) strokePoints.size();
    }

    public final void checkTrace() {
        boolean done = getCoveredShare() >= COVERED_SHARE;
        if (done || tries >= Math.max(1, strokes.size())) {
            finished = true;
            if (done) {
                completed = true;
            }
            if (paintListener != null) {
                paintListener.onPaintFinished(done);
            }
        }
    }
}
