package app.model3;

/**
 * One choice of a search filter section: its text and id and, for sections shown with pictures,
 * the drawables of its idle and active state (-1 when it has none).
 */
public class FilterOption {
    public int idleIconId = -1;
    public int activeIconId = -1;
    public String text;
    public int id;

    public FilterOption(String text, int id) {
        this.text = text;
        this.id = id;
    }

    public FilterOption(int idleIconId, int activeIconId, String text, int id) {
        this(text, id);
        this.idleIconId = idleIconId;
        this.activeIconId = activeIconId;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    public int getIdleIconId() {
        return idleIconId;
    }

    public int getActiveIconId() {
        return activeIconId;
    }
}
