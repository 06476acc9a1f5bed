package app.performance;

import com.norvotix.widgets.circleProgress.CircleProgressView;

import java.util.ArrayList;

/**
 * The items of the progress circle (letters, alphabet, words, phrases, as the course has them).
 */
public class ProgressData {

    public final ArrayList<CircleProgressView.CircleProgressItem> items;

    public ProgressData(ArrayList<CircleProgressView.CircleProgressItem> items) {
        this.items = items;
    }

    public ArrayList<CircleProgressView.CircleProgressItem> getItems() {
        return items;
    }
}
