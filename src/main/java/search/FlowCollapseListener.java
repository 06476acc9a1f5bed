/*
 * Splits the option chips of a filter section into the first two rows and the rest, once the chips
 * have been laid out. The chips left on rows one and two become the visible list, and later chips
 * become the hidden list. When anything is hidden, it shows the toggle text with a down arrow and
 * hands both lists to a ToggleClickListener. That ToggleClickListener later reads this object's
 * public fields to move views between the two layouts.
 */
package search;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.norvotix.french6000.R;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class FlowCollapseListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Used to get the activity for drawables and resources, and read by ToggleClickListener to
     * sync the fragment's expanded flag.
     */
    public final SearchFilterFragment fragment;

    public final FlowLayout topLayout;
    public final int padding;
    public final TextView moreText;
    public final FlowLayout bottomLayout;

    public FlowCollapseListener(SearchFilterFragment fragment, FlowLayout topLayout, int padding, TextView moreText, FlowLayout bottomLayout) {
        this.fragment = fragment;
        this.topLayout = topLayout;
        this.padding = padding;
        this.moreText = moreText;
        this.bottomLayout = bottomLayout;
    }

    @Override
    public void onGlobalLayout() {
        ArrayList<View> topViews = new ArrayList<>();
        ArrayList<View> hiddenViews = new ArrayList<>();

        float lastPos = 0.0f;
        int lineCount = 1;

        // Children counted past the second line are moved behind the "more" toggle
        for (int i = 0; i < topLayout.getChildCount(); i++) {
            View v = topLayout.getChildAt(i);

            // A chip whose top sits more than padding below the last recorded row start opens a
            // new row. With padding 8 and chips at y 0, 0, 40, 40, 80, lastPos starts at 0, so the
            // counts run 1, 1, 2, 2, 3 and only the last chip is hidden.
            if (v.getY() > lastPos + padding) {
                lastPos = v.getY();
                ++lineCount;
            }

            if (lineCount > 2) {
                hiddenViews.add(v);
            } else {
                topViews.add(v);
            }
        }

        if (!hiddenViews.isEmpty()) {
            moreText.setVisibility(View.VISIBLE);
            moreText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(fragment.getActivity(), R.drawable.ic_arrow_down), null);
            moreText.setCompoundDrawablePadding(fragment.getActivity().getResources().getDimensionPixelSize(R.dimen.padding_small));

            moreText.setOnClickListener(new ToggleClickListener(this, topViews, hiddenViews));
        }

        // Unregistering after the first pass keeps later layouts from splitting the chips again,
        // such as the ones ToggleClickListener triggers when it moves views.
        topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
