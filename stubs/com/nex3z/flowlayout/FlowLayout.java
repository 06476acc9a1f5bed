// Stand-in (a small working replacement for the nex3z FlowLayout library, which no registry serves): a
// ViewGroup that flows its children in rows, left to right, starting a new row when the next child does
// not fit the width; childSpacing goes between the children of a row and rowSpacing between rows. Only
// the first maxRows rows are measured and laid out.
package com.nex3z.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    private int childSpacing;
    private float rowSpacing;
    private int maxRows = Integer.MAX_VALUE;
    private final List<Integer> rowEnds = new ArrayList<>();
    private final List<Integer> rowHeights = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    /**
     * The XML attributes go only to ViewGroup here, so the layout's own spacing and max-rows
     * attributes in XML have no effect, unlike the library, which reads them; spacing stays 0 and
     * rows unlimited until the setters are called.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getChildSpacing() {
        return childSpacing;
    }

    /**
     * The library spreads a row's children evenly when given FlowLayout.SPACING_AUTO; this stub
     * adds any value, negative ones included, as plain pixels between children.
     */
    public void setChildSpacing(int childSpacing) {
        this.childSpacing = childSpacing;
        requestLayout();
    }

    public float getRowSpacing() {
        return rowSpacing;
    }

    public void setRowSpacing(float rowSpacing) {
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        rowEnds.clear();
        rowHeights.clear();
        int rowWidth = 0;
        int rowHeight = 0;
        int rowCount = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int width = childWidth(child);
            int height = childHeight(child);
            if (rowCount > 0 && rowWidth + childSpacing + width > available) {
                rowEnds.add(i);
                rowHeights.add(rowHeight);
                widest = Math.max(widest, rowWidth);
                rowWidth = 0;
                rowHeight = 0;
                rowCount = 0;
            }
            rowWidth += (rowCount > 0 ? childSpacing : 0) + width;
            rowHeight = Math.max(rowHeight, height);
            rowCount++;
        }
        if (rowCount > 0) {
            rowEnds.add(getChildCount());
            rowHeights.add(rowHeight);
            widest = Math.max(widest, rowWidth);
        }
        int rows = Math.min(rowHeights.size(), maxRows);
        int height = 0;
        for (int r = 0; r < rows; r++) {
            height += rowHeights.get(r);
        }
        height += (int) (rowSpacing * Math.max(0, rows - 1)) + getPaddingTop() + getPaddingBottom();
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int start = 0;
        for (int row = 0; row < rowEnds.size(); row++) {
            int end = rowEnds.get(row);
            int left = getPaddingLeft();
            for (int i = start; i < end && i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (row >= maxRows) {
                    child.layout(0, 0, 0, 0);
                    continue;
                }
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = left + params.leftMargin;
                int childTop = top + params.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                left += childWidth(child) + childSpacing;
            }
            if (row < maxRows) {
                top += rowHeights.get(row) + (int) rowSpacing;
            }
            start = end;
        }
    }

    private static int childWidth(View child) {
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
    }

    private static int childHeight(View child) {
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
