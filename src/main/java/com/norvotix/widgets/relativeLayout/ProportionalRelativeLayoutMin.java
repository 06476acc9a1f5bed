/*
 * Makes the layout square. After the normal RelativeLayout measure, it uses the smaller measured
 * side for both width and height, and falls back to the other side when the smaller one is zero.
 */
package com.norvotix.widgets.relativeLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ProportionalRelativeLayoutMin extends RelativeLayout {
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpec = getMeasuredWidth();
        int heightSpec = getMeasuredHeight();
        int finalDimension = widthSpec;
        // Example: 300x200 gives 200x200, 300x0 gives 300x300, and 0x200 reaches the last branch
        // and gives 200x200.
        if (widthSpec > heightSpec) {
            if (heightSpec > 0) {
                finalDimension = heightSpec;
            }
        } else if (widthSpec > 0) {
            finalDimension = widthSpec;
        } else {
            finalDimension = heightSpec;
        }
        setMeasuredDimension(finalDimension, finalDimension);
    }

    public ProportionalRelativeLayoutMin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
