package app.model;

import java.io.Serializable;

/**
 * A rule as shown: its text (the letters, with "-" before them when the rule holds at the end of a
 * word and after them when it holds at the start), the accent mark over the letters (type 1
 * stressed, 2 unstressed, -1 none) and the letters' range [start, end) in the text without a
 * leading "-".
 */
public class RuleTextInfo implements Serializable {
    public String text;
    public int type;
    public int start;
    public int end;

    public RuleTextInfo(String text, int type, int start, int end) {
        this.text = text;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public int getIconType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getStartIndex() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getEndIndex() {
        return end;
    }
}
