/*
 * Animates the layout's height, or its width when orientation is not VERTICAL, by driving
 * currentSize from a ValueAnimator and overriding onMeasure to report that size in place of the
 * measured one. expand first measures the natural content size with measuringContent set, so
 * onMeasure leaves that measure alone, and then animates from the shown size up to it. collapse
 * animates down to 0. While opening, the rows of itemsContainer turn visible in step with the
 * progress; at the end the first itemCount rows are shown after opening and all rows are hidden
 * after closing. expand, collapse and setExpanded first cancel any running move, so a new call
 * reverses or replaces it from the size on screen.
 */
package com.norvotix.widgets.expendableLayoutExtends;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvotix.french6000.R;

import app.widget.ExpandStateListener;

/**
 * A RelativeLayout that opens and closes by animating its height (or its width, in horizontal
 * orientation) between 0 and the size of its content. Rows handed in with setItems stay hidden
 * while it is closed and show one after another while it opens. The listener hears each step.
 */
public class ExpandableRelativeLayout extends RelativeLayout {
    /**
     * Compared only with LinearLayout.VERTICAL: any other value animates the width instead of the
     * height.
     */
    public int orientation = LinearLayout.VERTICAL;
    /**
     * Length of each move in ms; setDuration keeps it at 0 or more.
     */
    public int duration = 300;
    public TimeInterpolator interpolator = new LinearInterpolator();
    public ExpandStateListener listener;
    /**
     * A new layout starts closed; setExpanded(true) or expand() opens it.
     */
    public boolean expanded;
    /**
     * Size to start the next close from; 0 means none, and collapse clears it after one use.
     */
    public int closeSize;
    /**
     * How many rows of itemsContainer show once opened; rows past it stay hidden.
     */
    public int itemCount;
    public LinearLayout itemsContainer;
    /**
     * The running move, or null; kept so cancelMove can stop it.
     */
    public ValueAnimator animator;
    /**
     * The size shown while a move runs; -1 when none runs.
     */
    public int currentSize = -1;
    /**
     * Set only while measureContentSize measures, so onMeasure reports the natural content size
     * instead of currentSize or 0.
     */
    public boolean measuringContent;

    public ExpandableRelativeLayout(Context context) {
        super(context);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDuration(int duration) {
        this.duration = Math.max(0, duration);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setListener(ExpandStateListener listener) {
        this.listener = listener;
    }

    /**
     * The rows to show one by one while opening: count rows of container.
     */
    public void setItems(int count, LinearLayout container) {
        this.itemCount = count;
        this.itemsContainer = container;
    }

    public void setContent(int count, LinearLayout container) {
        setItems(count, container);
    }

    public void setSubitems(int count, LinearLayout container) {
        setItems(count, container);
    }

    /**
     * The size to close from when only part of the layout is on screen; used by the next close.
     */
    public void setLayoutCloseSize(int size) {
        this.closeSize = size;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isOpen() {
        return expanded;
    }

    /**
     * Opens or closes at once, without animation or listener calls.
     */
    public void setExpanded(boolean expanded) {
        // Stops a running move first; otherwise its updates would keep overriding the size set
        // here.
        cancelMove();
        this.expanded = expanded;
        revealItems(expanded ? itemCount : 0);
        requestLayout();
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void open() {
        toggle();
    }

    public void expandAnimated() {
        expand();
    }

    public void expand() {
        // Already open and not moving: nothing to do. While a close is running currentSize is set,
        // so the call goes on and reverses it.
        if (expanded && currentSize < 0) {
            return;
        }
        // Read before cancelMove, which resets currentSize to -1: a reversed close starts from the
        // size shown, e.g. 150 px, instead of jumping to 0.
        int from = currentSize >= 0 ? currentSize : 0;
        cancelMove();
        expanded = true;
        if (listener != null) {
            listener.onPreOpen();
        }
        // Animates to the content's natural size, measured now so it reflects the current
        // children.
        move(from, measureContentSize(), true);
    }

    public void collapse() {
        if (!expanded && currentSize < 0) {
            return;
        }
        // Starts from the size mid-move, or else from the height (or width) now laid out.
        int shown = currentSize >= 0 ? currentSize : (orientation == LinearLayout.VERTICAL ? getHeight() : getWidth());
        // A closeSize above 0 and below the shown size replaces it: shown 800 and closeSize 300
        // make the close run from 300 to 0. A closeSize of 0, or one at least the shown size, is
        // ignored.
        int from = closeSize > 0 && closeSize < shown ? closeSize : shown;
        // Cleared so it affects only this close.
        closeSize = 0;
        cancelMove();
        expanded = false;
        if (listener != null) {
            listener.onPreClose();
        }
        move(from, 0, false);
    }

    public final void move(int from, int to, final boolean opening) {
        // Set at once so a layout pass before the first update already uses the start size.
        currentSize = from;
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        final int start = from;
        final int end = to;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentSize = (int) animation.getAnimatedValue();
                // Closing does not hide rows step by step; they are all hidden at its end.
                if (opening && end > 0) {
                    // Rows appear as the opening passes them: half way shows half of the rows.
                    float done = (currentSize - start) / (float) Math.max(1, end - start);
                    // Example: from 0 to 400 with 5 rows, at 200 done is 0.5 and ceil(2.5) shows 3
                    // rows. Math.max(1, ...) above avoids dividing by zero when from equals to.
                    revealItems((int) Math.ceil(done * itemCount));
                }
                // Asks for a new layout so onMeasure applies the new currentSize.
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel() also calls onAnimationEnd; this flag keeps a cancelled move
            // from clearing the state or calling the end listeners while the move that replaces it
            // runs.
            public boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    if (opening) {
                        listener.onOpenStart();
                    } else {
                        listener.onCloseStart();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                animator = null;
                // Back to -1 so onMeasure uses the plain open or closed size.
                currentSize = -1;
                // Shows itemCount rows after opening and none after closing, whatever the last
                // update left.
                revealItems(opening ? itemCount : 0);
                requestLayout();
                if (listener != null) {
                    if (opening) {
                        listener.onOpenEnd();
                    } else {
                        listener.onCloseEnd();
                    }
                }
            }
        });
        animator.start();
    }

    public final void cancelMove() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Always -1 afterwards, even with no move running; expand and collapse read currentSize
        // before calling this.
        currentSize = -1;
    }

    /**
     * Shows the first count rows of the items container (each row and its subtopic cells) and
     * hides the others.
     */
    public final void revealItems(int count) {
        if (itemsContainer == null) {
            return;
        }
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View row = itemsContainer.getChildAt(i);
            // INVISIBLE keeps each hidden row's space, so rows do not shift as later ones appear.
            int visibility = i < count ? View.VISIBLE : View.INVISIBLE;
            row.setVisibility(visibility);
            // Only rows that hold a subtopicView get the deeper walk; other rows change only their
            // own visibility.
            View cell = row.findViewById(R.id.subtopicView);
            if (cell != null) {
                setCellsVisibility(row, visibility);
            }
        }
    }

    public final void setCellsVisibility(View view, int visibility) {
        // Recurses through nested groups and sets only views with the id subtopicView; it does not
        // descend into such a view.
        if (view.getId() == R.id.subtopicView) {
            view.setVisibility(visibility);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setCellsVisibility(group.getChildAt(i), visibility);
            }
        }
    }

    public final int measureContentSize() {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        boolean vertical = orientation == LinearLayout.VERTICAL;
        // The cross size: this view's width (its height when horizontal), else the parent's, else
        // 0. For example, a width of 0 and a parent 720 wide give 720.
        int across = vertical ? (getWidth() > 0 ? getWidth() : parent != null ? parent.getWidth() : 0)
                : (getHeight() > 0 ? getHeight() : parent != null ? parent.getHeight() : 0);
        // With a known cross size the content wraps at exactly that size; with 0 it is measured
        // unconstrained. The animated axis is always UNSPECIFIED so the full content size comes
        // back.
        int acrossSpec = across > 0 ? MeasureSpec.makeMeasureSpec(across, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int alongSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measuringContent = true;
        if (vertical) {
            measure(acrossSpec, alongSpec);
        } else {
            measure(alongSpec, acrossSpec);
        }
        measuringContent = false;
        // measure leaves its result in the measured dimensions; the next layout pass measures
        // again with the real specs.
        return vertical ? getMeasuredHeight() : getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measuringContent) {
            return;
        }
        // During a move the animated size wins. With no move running, an open layout keeps its
        // natural measure (-1 here) and a closed one is forced to 0.
        int size = currentSize >= 0 ? currentSize : expanded ? -1 : 0;
        if (size >= 0) {
            if (orientation == LinearLayout.VERTICAL) {
                setMeasuredDimension(getMeasuredWidth(), size);
            } else {
                setMeasuredDimension(size, getMeasuredHeight());
            }
        }
    }
}
