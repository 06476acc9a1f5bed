package app.model;

import java.io.Serializable;

/**
 * A word (or phrase) with the letters of a rule marked: text is the plain text, the match
 * [matchStart, matchEnd) the rule's letters and the word [wordStart, wordEnd) the space-separated
 * word that holds them. beginRule / endRule say that the rule applies at the start / end of a word.
 */
public class HighlightedText implements Serializable {
    public String text;
    public int matchStart;
    public int matchEnd;
    public int wordStart;
    public int wordEnd;
    public boolean beginRule;
    public boolean endRule;

    public HighlightedText(String text, int matchStart, int matchEnd, boolean beginRule, boolean endRule) {
        this.text = text;
        this.matchStart = matchStart;
        this.matchEnd = matchEnd;
        this.beginRule = beginRule;
        this.endRule = endRule;
        int start = text.lastIndexOf(' ', Math.max(0, matchStart - 1));
        wordStart = matchStart > 0 && start >= 0 ? start + 1 : 0;
        int end = text.indexOf(' ', matchEnd);
        wordEnd = end >= 0 ? end : text.length();
    }

    public String getText() {
        return text;
    }

    public int[] getMatchPosition() {
        return new int[]{matchStart, matchEnd};
    }

    public int[] getWordPosition() {
        return new int[]{wordStart, wordEnd};
    }

    /**
     * The rule's letters as inclusive positions [first, last].
     */
    public int[] getPositions() {
        return new int[]{matchStart, matchEnd - 1};
    }

    public int[] getRange() {
        return getMatchPosition();
    }

    public boolean hasBeginRule() {
        return beginRule;
    }

    public boolean hasEndRule() {
        return endRule;
    }

    /**
     * The text with the rule's letters bold in highlightColor, the part before them in textColor
     * and the part after them in restColor.
     */
    public String toHtml(String highlightColor, String textColor, String restColor) {
        return "<font color='" + textColor + "'>" + text.substring(0, matchStart) + "</font>"
                + "<font color='" + highlightColor + "'><b>" + text.substring(matchStart, matchEnd) + "</b></font>"
                + "<font color='" + restColor + "'>" + text.substring(matchEnd) + "</font>";
    }

    public String getHtml() {
        return text.substring(0, matchStart) + "<font color='#FF9800'><b>" + text.substring(matchStart, matchEnd) + "</b></font>" + text.substring(matchEnd);
    }
}
