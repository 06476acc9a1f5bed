/*
 * Callback for the items-per-review overlay that onUngroup opens. It reloads the fragment's tuning
 * settings, which buildWordList and refreshAddButton read, then posts navigation event 7.
 */
package app.favorites;

import app.model4.NavigationEvent;
import app.review2.ItemsPerReviewFragment;
import app.util.ConfigFactory;

import org.greenrobot.eventbus.EventBus;

public class UnitsPerSessionListener implements ItemsPerReviewFragment.Callback {

    private final FavoriteMenuListener menuListener;
    @Override
    public void onAction() {

        menuListener.fragment.settings = new ConfigFactory().loadTuning(menuListener.fragment.context);
        EventBus.getDefault().post(new NavigationEvent(7));
    }

    public UnitsPerSessionListener(FavoriteMenuListener menuListener) {
        this.menuListener = menuListener;
    }
}
