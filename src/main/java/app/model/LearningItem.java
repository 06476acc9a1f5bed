package app.model;

import java.io.Serializable;

/**
 * A page of the rules vocabulary game: 119 the letter (header), 101 an example word of a rule,
 * 120 the rule's exceptions and the start of the games.
 */
public class LearningItem implements Serializable {
    public String text;
    public int type;
    public RuleHeader header;
    public WordDetail wordDetail;
    public RulesListHolder exceptions;

    public LearningItem(String text, int type, RuleHeader header, WordDetail wordDetail, RulesListHolder exceptions) {
        this.text = text;
        this.type = type;
        this.header = header;
        this.wordDetail = wordDetail;
        this.exceptions = exceptions;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public RuleHeader getHeader() {
        return header;
    }

    public WordDetail getWordDetail() {
        return wordDetail;
    }

    public RulesListHolder getExceptions() {
        return exceptions;
    }
}
