package app.layout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posts a runnable through the layout manager that runs its two update calls.
 */
public class LayoutUpdater {
    public static void runAfterLayout(RecyclerView.LayoutManager layout) {

        // requestLayout runs before requestSimpleAnimationsInNextLayout, and both run from the posted runnable, not during this call.
        layout.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                layout.requestLayout();
                layout.requestSimpleAnimationsInNextLayout();
            }
        });
    }
}
