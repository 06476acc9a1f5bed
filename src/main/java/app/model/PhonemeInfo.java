package app.model;

import java.io.Serializable;

/**
 * How an example word is said: its coloured form (html), its text, the stressed or unstressed part
 * [start, start + length) with its accent ("s" stressed, "u" unstressed), read from the word's
 * WordParameters.simpol ("accent,syllables,vowelPosition,start,length", "e" for none).
 */
public class PhonemeInfo implements Serializable {
    public String html;
    public String text;
    public int start;
    public int length;
    public int vowelPosition;
    public String before;
    public String after;
    public int wordLength;
    public boolean showMarks;
    public String accent;
    public int syllables;
    public int[] splitCons;
    public Object extra;

    public PhonemeInfo(String html, String text, int start, int length, int vowelPosition, String before, String after, int wordLength, boolean showMarks, String accent, int syllables, int[] splitCons, Object extra) {
        this.html = html;
        this.text = text;
        this.start = start;
        this.length = length;
        this.vowelPosition = vowelPosition;
        this.before = before;
        this.after = after;
        this.wordLength = wordLength;
        this.showMarks = showMarks;
        this.accent = accent;
        this.syllables = syllables;
        this.splitCons = splitCons;
        this.extra = extra;
    }

    public String getHtml() {
        return html;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public String getAccent() {
        return accent != null ? accent : "";
    }
}
