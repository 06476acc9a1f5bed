package com.norvotix.widgets.expendableLayoutExtends;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The expandable layout of the search rows' second line; it opens and closes like
 * ExpandableRelativeLayout.
 */
public class ExpandableWeightLayout extends ExpandableRelativeLayout {
    public ExpandableWeightLayout(Context context) {
        super(context);
    }

    public ExpandableWeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
