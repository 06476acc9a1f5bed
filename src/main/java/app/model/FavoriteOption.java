package app.model;

/**
 * One entry of a favourites options menu: the action it runs, its icon, its title and, for most
 * entries, a description.
 */
public class FavoriteOption {
    public int actionId;
    public int iconResId;
    public String title;
    public String description;

    public FavoriteOption(int actionId, int iconResId, String title) {
        this(actionId, iconResId, title, null);
    }

    public FavoriteOption(int actionId, int iconResId, String title, String description) {
        this.actionId = actionId;
        this.iconResId = iconResId;
        this.title = title;
        this.description = description;
    }

    public int getActionId() {
        return actionId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
