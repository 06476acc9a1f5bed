/*
 * Draws one item of a list at a time: a ring filled from the top to the item's value, the value as
 * a whole percentage, its title and two figures below, and optional arrow icons at the left and
 * right edges. The list and the selected position are the shared state; setItems and
 * setCurrentSelected keep the position inside the list, so onDraw can read it directly. Each item
 * carries its own colours and icons, and items may change their figures and progress in place
 * before a redraw.
 */
package com.norvotix.widgets.circleProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;

import java.util.ArrayList;

/**
 * The progress circle of the Progress tab: a ring filled to the selected item's progress, its
 * percentage in the middle, the item's title and its two figures (days, learned items) below, and
 * the arrows to the neighbouring items at the sides.
 */
public class CircleProgressView extends View {

    /**
     * Stored as given, not copied; changing an item's values takes effect on the next invalidate.
     */
    public ArrayList<CircleProgressItem> items = new ArrayList<>();
    public int currentSelected;

    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ringBounds = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(ArrayList<CircleProgressItem> items) {
        // Null becomes an empty list, and a selection past the new end falls back to 0 so onDraw
        // never reads beyond the list.
        this.items = items != null ? items : new ArrayList<CircleProgressItem>();
        if (currentSelected >= this.items.size()) {
            currentSelected = 0;
        }
        invalidate();
    }

    public ArrayList<CircleProgressItem> getItems() {
        return items;
    }

    public void setCurrentSelected(int position) {
        // Out-of-range positions are ignored and leave the current selection and drawing
        // unchanged.
        if (position >= 0 && position < items.size()) {
            currentSelected = position;
            invalidate();
        }
    }

    public int getCurrentSelected() {
        return currentSelected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty list draws nothing, which also keeps items.get from failing.
        if (items.isEmpty()) {
            return;
        }
        CircleProgressItem item = items.get(currentSelected);

        float size = Math.min(getWidth(), getHeight());
        // Stroke is a twelfth of the smaller side, and the radius leaves a full stroke of margin.
        // Example: a 240 px square gives stroke 20 and radius 100, so the ring reaches 110, inside
        // the 120 half-size.
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        ringPaint.setStrokeWidth(stroke);

        ringPaint.setColor(item.getUnselectedColor());
        canvas.drawOval(ringBounds, ringPaint);
        ringPaint.setColor(item.getSelectedColor());
        // The arc is clamped to 0..1 but the percentage below uses the raw value; 0.456 is drawn
        // as round(45.6) = 46%.
        canvas.drawArc(ringBounds, -90f, 360f * Math.max(0f, Math.min(1f, item.getValue())), false, ringPaint);

        textPaint.setColor(item.getSelectedColor());
        textPaint.setTextSize(size / 6f);
        // Text is centred on cx by the CENTER alignment set in the constructor; the y values are
        // baselines.
        canvas.drawText(Math.round(item.getValue() * 100) + "%", cx, cy, textPaint);
        textPaint.setTextSize(size / 14f);
        if (item.getTitle() != null) {
            canvas.drawText(item.getTitle(), cx, cy + size / 8f, textPaint);
        }
        // The two figures are passed as format arguments to the string resource.
        canvas.drawText(getResources().getString(R.string.stats_circle_values, item.getFirstValue(), item.getSecondValue()),
                cx, cy + size / 4.5f, textPaint);

        // Each arrow is a square two strokes wide, flush with the left or right edge and centred
        // vertically.
        drawArrow(canvas, item.getPreviousIcon(), 0, (int) cy, (int) stroke * 2);
        drawArrow(canvas, item.getNextIcon(), getWidth() - (int) stroke * 2, (int) cy, (int) stroke * 2);
    }

    public final void drawArrow(Canvas canvas, int iconRes, int left, int centerY, int size) {
        // -1 means this item has no arrow on that side.
        if (iconRes == -1) {
            return;
        }
        // The drawable is fetched on every draw and any null result is skipped.
        Drawable icon = ContextCompat.getDrawable(getContext(), iconRes);
        if (icon != null) {
            icon.setBounds(left, centerY - size / 2, left + size, centerY + size / 2);
            icon.draw(canvas);
        }
    }

    /**
     * One item of the circle: its colours, progress (0..1), the number of days and of learned
     * items, the title, and the arrow icons to the previous and next items (-1: none).
     */
    public static class CircleProgressItem {
        public final int selectedColor;
        public final int unselectedColor;
        public float value;
        public int firstValue;
        public int secondValue;
        public final String title;
        public final int previousIcon;
        public final int nextIcon;

        public CircleProgressItem(int selectedColor, int unselectedColor, float value, int firstValue, int secondValue, String title, int previousIcon, int nextIcon) {
            this.selectedColor = selectedColor;
            this.unselectedColor = unselectedColor;
            this.value = value;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
            this.title = title;
            this.previousIcon = previousIcon;
            this.nextIcon = nextIcon;
        }

        public int getSelectedColor() {
            return selectedColor;
        }

        public int getUnselectedColor() {
            return unselectedColor;
        }

        public float getValue() {
            return value;
        }

        /**
         * Sets the value read by getValue; nothing here clamps it, and onDraw clamps only the arc.
         */
        public void setProgress(float value) {
            this.value = value;
        }

        public int getFirstValue() {
            return firstValue;
        }

        public void setFirstValue(int firstValue) {
            this.firstValue = firstValue;
        }

        public int getSecondValue() {
            return secondValue;
        }

        public void setSecondValue(int secondValue) {
            this.secondValue = secondValue;
        }

        public String getTitle() {
            return title;
        }

        public int getPreviousIcon() {
            return previousIcon;
        }

        public int getNextIcon() {
            return nextIcon;
        }
    }
}
