package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.WeakHashMap;

import com.norvotix.french6000.R;

/**
 * Feedback on the letter buttons of the write games: a press shrinks the button for a moment, a
 * right letter flashes it green, a wrong one flashes it red and shakes it. container is the layer
 * above the grid the buttons belong to.
 */
public class ButtonsController {
    public static final int STATE_PRESSED = 1;
    public static final int STATE_RIGHT = 2;
    public static final int STATE_WRONG = 3;

    public final Context context;
    public final RelativeLayout container;
    public final Handler handler = new Handler();
    private final Map<View, Drawable> originalBackgrounds = new WeakHashMap<>();

    public ButtonsController(Context context, RelativeLayout container) {
        this.context = context;
        this.container = container;
    }

    /**
     * action 0 is the touch, 1 the checked tap; state picks the feedback (1 pressed, 2 right,
     * 3 wrong). The button's background comes back after 400 ms.
     */
    public void animateButton(final View button, int action, int state) {
        if (button == null) {
            return;
        }
        if (state == STATE_PRESSED) {
            ScaleAnimation press = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            press.setDuration(100);
            press.setRepeatCount(1);
            press.setRepeatMode(Animation.REVERSE);
            button.startAnimation(press);
            return;
        }
        final View target = button.findViewById(R.id.letter_container) != null ? button.findViewById(R.id.letter_container) : button;
        final Drawable background = originalBackgrounds.containsKey(target) ? originalBackgrounds.get(target) : target.getBackground();
        originalBackgrounds.put(target, background);
        target.setBackground(ContextCompat.getDrawable(context, state == STATE_RIGHT ? R.drawable.rectangle_background_true : R.drawable.rectangle_background_wrong));
        if (state == STATE_WRONG) {
            TranslateAnimation shake = new TranslateAnimation(0, 8 * context.getResources().getDisplayMetrics().density, 0, 0);
            shake.setDuration(60);
            shake.setRepeatCount(3);
            shake.setRepeatMode(Animation.REVERSE);
            button.startAnimation(shake);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setBackground(background);
                originalBackgrounds.remove(target);
            }
        }, 400);
    }
}
