package app.model;

import java.io.Serializable;

/**
 * A rule (Media TypeID 11), a letter (TypeID 9) or an exception word (TypeID 16) of the rule
 * pages: its MediaID (its sound is r_<id>), its text, second text, transcription and category, and
 * the condition it stands for in the tutorial (-1 outside it).
 */
public class RuleItem implements Serializable {
    public int mediaId;
    public String text;
    public String secondaryText;
    public String transcription;
    public String category;
    public int conditionId;

    public RuleItem(int mediaId, String text, String secondaryText, String transcription, String category, int conditionId) {
        this.mediaId = mediaId;
        this.text = text;
        this.secondaryText = secondaryText;
        this.transcription = transcription;
        this.category = category;
        this.conditionId = conditionId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getFileName() {
        return mediaId;
    }

    public String getText() {
        return text != null ? text : "";
    }

    public String getSecondaryText() {
        return secondaryText != null ? secondaryText : "";
    }

    public String getTranscription() {
        return transcription != null ? transcription : "";
    }

    public String getCategory() {
        return category != null ? category : "";
    }

    public int getConditionId() {
        return conditionId;
    }
}
