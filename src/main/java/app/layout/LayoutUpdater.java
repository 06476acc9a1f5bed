package app.layout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Posts a runnable through the layout manager that runs its two update calls.
 */
public class LayoutUpdater {
    public static void runAfterLayout(RecyclerView.p_2 layout) {

        // T1 runs before U1, and both run from the posted runnable, not during this call.
        layout.I1(new Runnable() {
            @Override
            public void run() {
                layout.T1();
                layout.U1();
            }
        });
    }
}
