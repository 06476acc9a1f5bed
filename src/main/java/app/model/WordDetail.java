package app.model;

import java.io.Serializable;

/**
 * An example word page of a rule: the section and the sound (subtopic) the rule belongs to, the
 * rule (formula, its sound r_<id>), the word (its sound r_<id>), the word coloured by its rule
 * (html), the word, its translation and transcription, the sound's letters, how the word is said,
 * the rule as shown (short rule) and the rule's explanation (long rule).
 */
public class WordDetail implements Serializable {
    public int sectionId;
    public int soundId;
    public int ruleId;
    public int wordId;
    public String exampleWord;
    public String word;
    public String translation;
    public String transcription;
    public String phonemeWord;
    public PhonemeInfo exampleInfo;
    public RuleTextInfo shortRule;
    public String longRule;
    public int notificationId;

    public WordDetail(int sectionId, int soundId, int ruleId, int wordId, String exampleWord, String word, String translation, String transcription, String phonemeWord, PhonemeInfo exampleInfo, RuleTextInfo shortRule, String longRule, int notificationId) {
        this.sectionId = sectionId;
        this.soundId = soundId;
        this.ruleId = ruleId;
        this.wordId = wordId;
        this.exampleWord = exampleWord;
        this.word = word;
        this.translation = translation;
        this.transcription = transcription;
        this.phonemeWord = phonemeWord;
        this.exampleInfo = exampleInfo;
        this.shortRule = shortRule;
        this.longRule = longRule;
        this.notificationId = notificationId;
    }

    public int getRuleId() {
        return ruleId;
    }

    public int getLearnId() {
        return ruleId;
    }

    public int getAudioId() {
        return ruleId;
    }

    public int getSoundId() {
        return soundId;
    }

    public int getWordId() {
        return wordId;
    }

    public int getRulePosition() {
        return wordId;
    }

    public String getExampleWord() {
        return exampleWord;
    }

    public String getTargetWord() {
        return word;
    }

    public String getTranslation() {
        return translation;
    }

    public String getPhonemeWord() {
        return phonemeWord;
    }

    public String getPhoneme() {
        return phonemeWord;
    }

    /**
     * The transcription without its slashes.
     */
    public String getPhoneticText() {
        return transcription != null ? transcription.replace("/", "") : "";
    }

    public String getPhonemeOfWord() {
        return transcription;
    }

    public PhonemeInfo getExampleInfo() {
        return exampleInfo;
    }

    public RuleTextInfo getPronInfo() {
        return shortRule;
    }

    public RuleTextInfo getShortRule() {
        return shortRule;
    }

    /**
     * The rule's explanation, shown as the long rule.
     */
    public String getWord() {
        return longRule;
    }

    public String getLongRule() {
        return longRule;
    }
}
