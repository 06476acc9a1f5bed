/*
 * Draws up to PAGE_SIZE bars of the points list starting at firstShown, each in a slot one seventh
 * of the width, with the value text above the bar and the label below. setGraphData replaces the
 * points, moves to the last page and rebuilds the controller's two paging buttons. Those buttons
 * move firstShown by a page through showFrom, and each change redraws through invalidate. Every
 * page uses one scale, the maximum over all points.
 */
package com.norvotix.widgets.graphPerformance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.chart.GraphPoint;

/**
 * Bar graph of the statistics pages: one bar per period (day, week or month) scaled to the highest
 * value, its value above and its label below. It shows up to PAGE_SIZE periods, the latest first;
 * when there are more, the controller row gets buttons to page back and forth.
 */
public class GraphView extends View {

    public static final int PAGE_SIZE = 7;

    public ArrayList<GraphPoint> points = new ArrayList<>();
    public int appId;
    public int field;
    /** Index of the first period shown. */
    public int firstShown;

    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(getResources().getColor(R.color.progress_words_sel));
        textPaint.setColor(getResources().getColor(R.color.progress_words_uns));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setGraphData(int appId, ArrayList<GraphPoint> points, LinearLayout controller, int field) {
        this.appId = appId;
        this.field = field;
        this.points = points != null ? points : new ArrayList<GraphPoint>();
        // Opens on the last periods: 10 points give firstShown 3, showing indices 3 to 9.
        firstShown = Math.max(0, this.points.size() - PAGE_SIZE);
        if (controller != null) {
            controller.removeAllViews();
            // Buttons appear only when there is more than one page; otherwise the controller stays
            // empty.
            if (this.points.size() > PAGE_SIZE) {
                controller.addView(pageButton("‹", -PAGE_SIZE), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                controller.addView(pageButton("›", PAGE_SIZE), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        invalidate();
    }

    public final TextView pageButton(String text, final int step) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(android.view.Gravity.CENTER);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrom(firstShown + step);
            }
        });
        return button;
    }

    public void showFrom(int first) {
        // Clamps to 0 .. size - PAGE_SIZE. With 10 points, going back from 3 gives 0 and going
        // forward from 0 gives 3, so a page is short only when there are fewer than 7 points.
        firstShown = Math.max(0, Math.min(first, points.size() - PAGE_SIZE));
        invalidate();
    }

    public int getMaxValue() {
        int max = 0;
        for (GraphPoint p : points) {
            max = Math.max(max, p.primaryValue);
        }
        return max;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fewer than PAGE_SIZE points leave the right-hand slots empty.
        int count = Math.min(PAGE_SIZE, points.size() - firstShown);
        if (count <= 0) {
            return;
        }
        // One text row, 1.5 times the text size, is kept at the bottom for labels and one at the
        // top for the value over the tallest bar.
        float textHeight = textPaint.getTextSize() * 1.5f;
        float slot = getWidth() / (float) PAGE_SIZE;
        float barBottom = getHeight() - textHeight;
        float barSpace = barBottom - textHeight;
        // At least 1, so all-zero data draws flat bars instead of dividing by zero. Example: a
        // height of 300 and a text row of 36 let the bars span 228 px; a value of 5 out of a max
        // of 10 reaches 150.
        int max = Math.max(1, getMaxValue());
        for (int i = 0; i < count; i++) {
            GraphPoint point = points.get(firstShown + i);
            float cx = slot * i + slot / 2f;
            float top = barBottom - barSpace * point.primaryValue / max;
            // Bars take the middle half of their slot.
            canvas.drawRect(cx - slot / 4f, top, cx + slot / 4f, barBottom, barPaint);
            canvas.drawText(String.valueOf(point.primaryValue), cx, top - textHeight / 4f, textPaint);
            canvas.drawText(point.label, cx, getHeight() - textHeight / 4f, textPaint);
        }
    }
}
