package report;

import java.io.Serializable;

/**
 * A row of the report-a-mistake list: its kind (0 the item's description, 2 to 8 a part of a
 * word or phrase, 9 and 15 something else, 10 to 14 parts of a rule, 101 and 102 the texts), the
 * id of what is reported, its title and the current value (a text, or the id of a sound or
 * picture).
 */
public class ReportItem implements Serializable {
    public final int type;
    public final int id;
    public final String text;
    public final String value;
    public final int mediaId;

    public ReportItem(int type, int id, String text, String value) {
        this.type = type;
        this.id = id;
        this.text = text;
        this.value = value;
        this.mediaId = 0;
    }

    public ReportItem(int type, int id, String text, int mediaId) {
        this.type = type;
        this.id = id;
        this.text = text;
        this.value = null;
        this.mediaId = mediaId;
    }

    public ReportItem(int type, int id, String text) {
        this(type, id, text, (String) null);
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return id;
    }

    public int getMediaId() {
        return mediaId;
    }

    /** The row's title ("Gender", "Audio", ...). */
    public String getText() {
        return text;
    }

    public String getTitleResId() {
        return text;
    }

    /** The current value, shown under the title. */
    public String getHtml() {
        return value;
    }

    // the description row (kind 0): the item's meaning or formality and its addressing

    public String getTitle() {
        return text;
    }

    public String getSubtitle() {
        return text;
    }

    public String getAddressing() {
        return value;
    }

    /** Other words with the same meaning; none are known for the description row. */
    public String getSynonyms() {
        return null;
    }
}
