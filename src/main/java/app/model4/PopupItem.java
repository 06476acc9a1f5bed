package app.model4;

/**
 * A row of the in-game menu: its id, an icon (-1 none), its value (a text, or a 0..1 progress for
 * the progress row), its title and its kind (1 text, 2 progress, 3 speech speed, 4 achievements).
 */
public class PopupItem {
    public final int id;
    public final int iconResId;
    public final String value;
    public final float progress;
    public final String title;
    public final int type;

    public PopupItem(int id, int iconResId, String value, String title, int type) {
        this.id = id;
        this.iconResId = iconResId;
        this.value = value;
        this.progress = 0f;
        this.title = title;
        this.type = type;
    }

    public PopupItem(int id, int iconResId, float progress, String title, int type) {
        this.id = id;
        this.iconResId = iconResId;
        this.value = null;
        this.progress = progress;
        this.title = title;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getValue() {
        return value;
    }

    public float getProgress() {
        return progress;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
