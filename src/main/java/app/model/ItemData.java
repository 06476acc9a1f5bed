package app.model;

/**
 * One subtopic cell of a review hub card: the subtopic it opens (its flag), its title and its
 * picture.
 */
public class ItemData {
    public int flag;
    public String title;
    public int imageRes;

    public ItemData(int flag, String title, int imageRes) {
        this.flag = flag;
        this.title = title;
        this.imageRes = imageRes;
    }

    public int getFlag() {
        return flag;
    }

    public String getTitle() {
        return title;
    }

    public int getImageRes() {
        return imageRes;
    }
}
