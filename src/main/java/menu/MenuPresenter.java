package menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

/**
 * Shows or hides the menu panel of the in-game popup: it fades in when the popup opens and out
 * when it closes.
 */
public class MenuPresenter {

    public void updateMenu(Context context, final LinearLayout container, boolean show, FragmentManager fragmentManager, String tag) {
        if (context == null || container == null) {
            return;
        }
        if (show) {
            container.setAlpha(0f);
            container.setVisibility(View.VISIBLE);
            container.animate().alpha(1f).setDuration(350).start();
        } else {
            container.animate().alpha(0f).setDuration(350).withEndAction(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }
}
