package widget;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Full-screen layer that holds a pointer hint's drawing (SceneOverlayView) over the content.
 */
public class HandView extends FrameLayout {

    public HandView(Activity activity) {
        super(activity);
    }
}
