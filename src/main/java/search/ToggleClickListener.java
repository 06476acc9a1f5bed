/*
 * Expands and collapses one section's chips between its two FlowLayouts. Expanding moves the
 * hidden chips out of the top layout into the bottom one and shows it. Collapsing empties both
 * layouts and re-adds only the chips of the first two rows. The state is mirrored into the
 * fragment's expanded flag so a rebuilt section 6 opens as left.
 */
package search;

import android.view.View;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class ToggleClickListener implements View.OnClickListener {
    public final ArrayList<View> topViews, hiddenViews;
    public final FlowCollapseListener listener;
    public boolean expanded;

    public ToggleClickListener(FlowCollapseListener listener, ArrayList<View> visibleViews, ArrayList<View> hiddenViews) {
        this.listener = listener;
        this.topViews = visibleViews;
        this.hiddenViews = hiddenViews;
        this.expanded = false;
    }

    @Override
    public void onClick(View v) {
        if (expanded) {
            expanded = false;
            // The fragment flag makes createSectionView rebuild section 6 collapsed again.
            listener.fragment.expanded = false;

            listener.moreText.setText(listener.fragment.getString(R.string.flt_17));
            listener.moreText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(listener.fragment.getActivity(), R.drawable.ic_arrow_down), null);

            // Clearing both layouts detaches the hidden chips from the bottom layout before the
            // visible ones are re-added to the top in their original order.
            listener.bottomLayout.removeAllViewsInLayout();
            listener.topLayout.removeAllViewsInLayout();

            listener.bottomLayout.setVisibility(View.GONE);

            for (View view : topViews) {
                listener.topLayout.addView(view);
            }
        } else {
            expanded = true;

            listener.moreText.setText(listener.fragment.getString(R.string.flt_43));
            listener.moreText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(listener.fragment.getActivity(), R.drawable.ic_arrow_up), null);

            listener.fragment.expanded = true;

            listener.bottomLayout.setVisibility(View.VISIBLE);

            for (View view : hiddenViews) {
                listener.topLayout.removeView(view);
                listener.bottomLayout.addView(view);
            }
        }
    }
}
