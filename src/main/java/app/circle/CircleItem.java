package app.circle;

import android.graphics.drawable.Drawable;

/**
 * A game on the game circle: its id, its name, how much of it is done (0 to 100) and its icon.
 */
public class CircleItem {
    public final int id;
    public final String name;
    public final float progress;
    public final Drawable icon;

    public CircleItem(int id, String name, float progress, Drawable icon) {
        this.id = id;
        this.name = name;
        this.progress = progress;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    public Drawable getIcon() {
        return icon;
    }
}
