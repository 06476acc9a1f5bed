package app.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Plays the drawables name_1 .. name_count on an image view, one pass per animation cycle. A
 * frame with no drawable of that name is skipped.
 */
public class FrameAnimation extends Animation {

    public final ImageView imageView;
    public final int[] frames;
    public int lastFrame = -1;

    public FrameAnimation(Context context, ImageView imageView, String name, int count) {
        this.imageView = imageView;
        this.frames = new int[count];
        for (int i = 0; i < count; i++) {
            frames[i] = context.getResources().getIdentifier(name + "_" + (i + 1), "drawable", context.getPackageName());
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        int frame = Math.min(frames.length - 1, (int) (interpolatedTime * frames.length));
        if (frame != lastFrame && frame >= 0 && frames[frame] != 0) {
            lastFrame = frame;
            imageView.setImageResource(frames[frame]);
        }
    }
}
