package app.model;

import java.io.Serializable;

/**
 * The letter page of a rules lesson: the letter's MediaID (its sounds are l_<id> and r_<id>), the
 * letter as shown, its transcription, and its type's short and full names (vowel, consonant).
 */
public class RuleHeader implements Serializable {
    public int mediaId;
    public String rule;
    public String phonetic;
    public String type;
    public String name;

    public RuleHeader(int mediaId, String rule, String phonetic, String type, String name) {
        this.mediaId = mediaId;
        this.rule = rule;
        this.phonetic = phonetic;
        this.type = type;
        this.name = name;
    }

    public int getFileName() {
        return mediaId;
    }

    public String getRule() {
        return rule;
    }

    public String getPhonetic() {
        return phonetic;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
