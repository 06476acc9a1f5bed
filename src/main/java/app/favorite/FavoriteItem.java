package app.favorite;

/**
 * A game that a favourite list can be played with: its id (2xx words, 3xx phrases), its picture,
 * its name and whether the list plays it.
 */
public class FavoriteItem {
    public int id;
    public int imageResId;
    public String title;
    public boolean selected;

    public FavoriteItem(int id, int imageResId, String title, boolean selected) {
        this.id = id;
        this.imageResId = imageResId;
        this.title = title;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
