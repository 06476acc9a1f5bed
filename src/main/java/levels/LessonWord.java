package levels;

import java.io.Serializable;

/**
 * A word of a rules lesson: a Media row of TypeID 14 (or 16 for an exception) under a rule
 * (formula, TypeID 11). text is the word (InfoS1), letters the letters of the rule it shows
 * (InfoS2), formula the rule's text, formulaId the rule's MediaID and topicId the rule's parent.
 * Its sound and picture are w_<id>.
 */
public class LessonWord implements Serializable {
    public int id;
    public int parentId;
    public String text;
    public String letters;
    public String formula;
    public int formulaId;
    public int topicId;

    public LessonWord(int id, int parentId, String text, String letters, String formula, int formulaId, int topicId) {
        this.id = id;
        this.parentId = parentId;
        this.text = text;
        this.letters = letters;
        this.formula = formula;
        this.formulaId = formulaId;
        this.topicId = topicId;
    }

    public int getId() {
        return id;
    }

    public int getWordId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getParentWordId() {
        return formulaId;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getText() {
        return text;
    }

    public String getWord() {
        return text;
    }

    public String getWordText() {
        return text;
    }

    public String getSecondaryText() {
        return letters;
    }

    public String getMediaInfo() {
        return formula;
    }

    /**
     * The picture's file name under the alphabet images folder.
     */
    public String getImagePath() {
        return "w_" + id;
    }

    /**
     * The row carries no translation; a word's translation is looked up by its id.
     */
    public String getTranslation() {
        return "";
    }
}
