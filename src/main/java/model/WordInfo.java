/*
 * Carries one word or phrase row from the database to the game screens, and across Activity and
 * Fragment boundaries as a Parcelable. Each of the three value constructors sets appId itself, to
 * 2 or 3, and leaves every field it does not take at its Java default of 0, false or null. Most
 * getters are extra names for a handful of fields, so screens that read different names get the
 * same stored value. The Parcel constructor and writeToParcel must list all fields in one order
 * with matching types, because the Parcel holds only the values and not their names.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One word (appId 2) or phrase (appId 3) as QuestionLoadTask.loadPresentation reads it: the
 * course-language ("learn") text with its prefix, suffix, phoneme, transliteration and stress
 * marks, the native translation, the part of speech, number and gender of the learn word
 * (ids and their labels in the native language), and its image, audio and image-animation ids.
 * The game screens read the same fields under the names they give them.
 */
public class WordInfo implements Parcelable {
    /**
     * Marks a word (2) or a phrase (3). The value constructors set it and never take it as an
     * argument, so any other value comes only from the no-argument constructor, a Parcel or a
     * direct field write.
     */
    public int appId;
    public int id;
    public String nativeWord;
    public String learnWord;
    /**
     * Part of speech, number and gender each come as a native id and a learn id, with labels. Only
     * the word constructor fills them, and the getters below read only the learn side.
     */
    public int nativePosId, learnPosId;
    public String nativePosLabel, learnPosLabel, learnPosText;
    public int nativeNumberId, learnNumberId;
    public String nativeNumberLabel, learnNumberLabel, learnNumberText;
    public int nativeGenderId, learnGenderId;
    public String nativeGenderLabel, learnGenderLabel, learnGenderText;
    public String nativeGenderShort, learnGenderShortLabel, learnGenderShort;
    public String phoneme;
    public String transliteration;
    public int imageId;
    public int audioId;
    public String nativePrefix, nativeSuffix;
    public String learnPrefix, learnSuffix;
    public int animation;
    /**
     * Whether the user already knows the item. It is the only field with a setter, so a screen can
     * mark it after loading and pass the object on.
     */
    public boolean known;
    public String stressMarks;
    public int informal;
    /**
     * Set only by the phrase constructor. Words and search results keep it null, just as informal
     * stays 0 for them.
     */
    public String phraseSpace;

    /**
     * Leaves appId at 0, so an object made here is neither a word nor a phrase until its public
     * fields are assigned.
     */
    public WordInfo() {
    }

    /**
     * A word (appId 2): the Words_ tables' columns in loadPresentation's order.
     */
    public WordInfo(int id, String nativeWord, String learnWord,
                    int nativePosId, int learnPosId, String nativePosLabel, String learnPosLabel, String learnPosText,
                    int nativeNumberId, int learnNumberId, String nativeNumberLabel, String learnNumberLabel, String learnNumberText,
                    int nativeGenderId, int learnGenderId, String nativeGenderLabel, String learnGenderLabel, String learnGenderText,
                    String nativeGenderShort, String learnGenderShortLabel, String learnGenderShort,
                    String phoneme, String transliteration, int imageId, int audioId,
                    String nativePrefix, String nativeSuffix, String learnPrefix, String learnSuffix,
                    int animation, boolean known, String stressMarks) {
        // Fixed to 2 for every row this constructor builds. informal and phraseSpace are not
        // taken, so they stay 0 and null.
        this.appId = 2;
        this.id = id;
        this.nativeWord = nativeWord;
        this.learnWord = learnWord;
        this.nativePosId = nativePosId;
        this.learnPosId = learnPosId;
        this.nativePosLabel = nativePosLabel;
        this.learnPosLabel = learnPosLabel;
        this.learnPosText = learnPosText;
        this.nativeNumberId = nativeNumberId;
        this.learnNumberId = learnNumberId;
        this.nativeNumberLabel = nativeNumberLabel;
        this.learnNumberLabel = learnNumberLabel;
        this.learnNumberText = learnNumberText;
        this.nativeGenderId = nativeGenderId;
        this.learnGenderId = learnGenderId;
        this.nativeGenderLabel = nativeGenderLabel;
        this.learnGenderLabel = learnGenderLabel;
        this.learnGenderText = learnGenderText;
        this.nativeGenderShort = nativeGenderShort;
        this.learnGenderShortLabel = learnGenderShortLabel;
        this.learnGenderShort = learnGenderShort;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
        this.nativePrefix = nativePrefix;
        this.nativeSuffix = nativeSuffix;
        this.learnPrefix = learnPrefix;
        this.learnSuffix = learnSuffix;
        this.animation = animation;
        this.known = known;
        this.stressMarks = stressMarks;
    }

    /**
     * A phrase (appId 3): PhraseID, both texts, phoneme, transliteration, image, audio, the
     * Informal flag, PhraseSpace (the phrase split into its chunks) and the stress marks.
     */
    public WordInfo(int id, String nativeWord, String learnWord, String phoneme, String transliteration,
                    int imageId, int audioId, int informal, String phraseSpace, boolean known, String stressMarks) {
        // Fixed to 3. The part of speech, number, gender, prefix, suffix and animation fields are
        // not taken, so for a phrase getCategory and getAnimation return 0, getPrefix returns null
        // and getSuffix returns an empty string.
        this.appId = 3;
        this.id = id;
        this.nativeWord = nativeWord;
        this.learnWord = learnWord;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
        this.informal = informal;
        this.phraseSpace = phraseSpace;
        this.known = known;
        this.stressMarks = stressMarks;
    }

    /**
     * A word found by the search screen: id, the word and its translation, phoneme,
     * transliteration, image and audio.
     */
    public WordInfo(int id, String learnWord, String nativeWord, String phoneme, String transliteration, int imageId, int audioId) {
        // Here the learn word comes second and the native word third, the reverse of the other two
        // constructors, so callers must pass the search row's columns in this order or the two
        // texts swap. stressMarks stays null and known stays false.
        this.appId = 2;
        this.id = id;
        this.nativeWord = nativeWord;
        this.learnWord = learnWord;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
    }

    public int getAppId() {
        return appId;
    }

    public int getContentType() {
        return appId;
    }

    /**
     * getId, getItemId, getWordId and getCorrectId all return this same row id.
     */
    public int getId() {
        return id;
    }

    public int getItemId() {
        return id;
    }

    public int getWordId() {
        return id;
    }

    public int getCorrectId() {
        return id;
    }

    // the native translation

    public String getNativeWord() {
        return nativeWord;
    }

    /**
     * getNativeWord, getExample and getTitle all return the native translation, so each of these
     * names gives the same text.
     */
    public String getExample() {
        return nativeWord;
    }

    public String getTitle() {
        return nativeWord;
    }

    public String getNativePrefix() {
        return nativePrefix;
    }

    public String getNativeSuffix() {
        return nativeSuffix;
    }

    // the course-language text

    public String getWord() {
        return learnWord;
    }

    public String getWordText() {
        return learnWord;
    }

    public String getText() {
        return learnWord;
    }

    public String getName() {
        return learnWord;
    }

    public String getPhrase() {
        return learnWord;
    }

    public String getMiddleName() {
        return learnWord;
    }

    public String getTranslationText() {
        return learnWord;
    }

    public String getOriginalText() {
        return learnWord;
    }

    public String getProgress() {
        return learnWord;
    }

    public String getCourseLanguage() {
        return learnWord;
    }

    public String getPrefix() {
        // Returns learnPrefix as stored: null for phrases and search results, and for words when
        // null was passed. Unlike getSuffix, it has no fallback.
        return learnPrefix;
    }

    public String getFirstName() {
        return learnPrefix;
    }

    /**
     * The suffix as the write game shows it after the word: "" for none (the loader keeps null).
     */
    public String getSuffix() {
        return learnSuffix == null ? "" : learnSuffix;
    }

    public String getLastName() {
        // Returns the raw learnSuffix, which may be null; getSuffix is the variant that turns null
        // into an empty string.
        return learnSuffix;
    }

    public String getSpacedPhrase() {
        return phraseSpace;
    }

    public String getParentText() {
        // Returns the stress marks string given to the word or phrase constructor; it is null for
        // search results.
        return stressMarks;
    }

    // part of speech, number and gender of the learn word

    public int getCategory() {
        return learnPosId;
    }

    public int getTitleResId() {
        return learnPosId;
    }

    public int getWordGroup() {
        return learnPosId;
    }

    public int getTopicIndex() {
        return learnPosId;
    }

    public int getExcludeIds() {
        return learnPosId;
    }

    public String getDescription() {
        return learnPosLabel;
    }

    public String getPartOfSpeech() {
        return learnPosLabel;
    }

    public String getFirstForm() {
        return learnPosLabel;
    }

    public int getFirstKind() {
        return learnNumberId;
    }

    public int getNumberId() {
        return learnNumberId;
    }

    public String getFourthKind() {
        return learnNumberLabel;
    }

    public String getNumber() {
        return learnNumberLabel;
    }

    public String getThirdForm() {
        return learnNumberLabel;
    }

    public int getSecondKind() {
        return learnGenderId;
    }

    public int getGenderId() {
        return learnGenderId;
    }

    public int getLessonId() {
        return learnGenderId;
    }

    public int getSubtopicIndex() {
        return learnGenderId;
    }

    public int getChoiceCount() {
        return learnGenderId;
    }

    public String getThirdKind() {
        return learnGenderLabel;
    }

    public String getGender() {
        return learnGenderLabel;
    }

    public String getSecondForm() {
        return learnGenderLabel;
    }

    // pronunciation

    public String getPhonetic() {
        return phoneme;
    }

    public String getTranscription() {
        return phoneme;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public String getLearnText() {
        return transliteration;
    }

    public String getTranslation() {
        return transliteration;
    }

    public String getImage() {
        return transliteration;
    }

    public String getPronunciation() {
        return transliteration;
    }

    // media

    public int getImageId() {
        return imageId;
    }

    public int getImageIndex() {
        return imageId;
    }

    public int getImageResId() {
        return imageId;
    }

    public int getImageName() {
        return imageId;
    }

    public int getScore() {
        return imageId;
    }

    public int getAudioId() {
        return audioId;
    }

    public int getSoundId() {
        return audioId;
    }

    public int getHintId() {
        return audioId;
    }

    public int getAnimationId() {
        return audioId;
    }

    public int getAudio() {
        return audioId;
    }

    public int getAudioName() {
        return audioId;
    }

    /**
     * 1 when the picture is shown with its opening animation.
     */
    public int getAnimation() {
        return animation;
    }

    public int getImageType() {
        return animation;
    }

    public int getMode() {
        return animation;
    }

    /**
     * The Informal column of a phrase: 0 formal, otherwise informal.
     */
    public int getFormality() {
        return informal;
    }

    public boolean isKnown() {
        return known;
    }

    public void setKnown(boolean known) {
        this.known = known;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one of the two
     * must be added at the same place, with the same read/write type, in the other, or every later
     * value is read from the wrong slot.
     */
    public WordInfo(Parcel in) {
        appId = in.readInt();
        id = in.readInt();
        // A string written as null reads back as null, so fields a constructor left unset stay
        // unset after the round trip.
        nativeWord = in.readString();
        learnWord = in.readString();
        nativePosId = in.readInt();
        learnPosId = in.readInt();
        nativePosLabel = in.readString();
        learnPosLabel = in.readString();
        learnPosText = in.readString();
        nativeNumberId = in.readInt();
        learnNumberId = in.readInt();
        nativeNumberLabel = in.readString();
        learnNumberLabel = in.readString();
        learnNumberText = in.readString();
        nativeGenderId = in.readInt();
        learnGenderId = in.readInt();
        nativeGenderLabel = in.readString();
        learnGenderLabel = in.readString();
        learnGenderText = in.readString();
        nativeGenderShort = in.readString();
        learnGenderShortLabel = in.readString();
        learnGenderShort = in.readString();
        phoneme = in.readString();
        transliteration = in.readString();
        imageId = in.readInt();
        audioId = in.readInt();
        nativePrefix = in.readString();
        nativeSuffix = in.readString();
        learnPrefix = in.readString();
        learnSuffix = in.readString();
        animation = in.readInt();
        // known travels as an int: 1 reads back as true, and any other value as false.
        known = in.readInt() == 1;
        stressMarks = in.readString();
        informal = in.readInt();
        phraseSpace = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field, including those a given constructor left at their defaults, so a
        // word and a phrase share one Parcel layout and the reading constructor needs no branch on
        // appId.
        dest.writeInt(appId);
        dest.writeInt(id);
        dest.writeString(nativeWord);
        dest.writeString(learnWord);
        dest.writeInt(nativePosId);
        dest.writeInt(learnPosId);
        dest.writeString(nativePosLabel);
        dest.writeString(learnPosLabel);
        dest.writeString(learnPosText);
        dest.writeInt(nativeNumberId);
        dest.writeInt(learnNumberId);
        dest.writeString(nativeNumberLabel);
        dest.writeString(learnNumberLabel);
        dest.writeString(learnNumberText);
        dest.writeInt(nativeGenderId);
        dest.writeInt(learnGenderId);
        dest.writeString(nativeGenderLabel);
        dest.writeString(learnGenderLabel);
        dest.writeString(learnGenderText);
        dest.writeString(nativeGenderShort);
        dest.writeString(learnGenderShortLabel);
        dest.writeString(learnGenderShort);
        dest.writeString(phoneme);
        dest.writeString(transliteration);
        dest.writeInt(imageId);
        dest.writeInt(audioId);
        dest.writeString(nativePrefix);
        dest.writeString(nativeSuffix);
        dest.writeString(learnPrefix);
        dest.writeString(learnSuffix);
        dest.writeInt(animation);
        // Written as 1 or 0 to match the int the Parcel constructor reads.
        dest.writeInt(known ? 1 : 0);
        dest.writeString(stressMarks);
        dest.writeInt(informal);
        dest.writeString(phraseSpace);
    }

    @Override
    public int describeContents() {
        // 0 because the fields are only ints and strings, with no file descriptors to flag.
        return 0;
    }

    /**
     * Parcelable needs this static field to rebuild the object; createFromParcel hands the Parcel
     * to the reading constructor.
     */
    public static final Creator<WordInfo> CREATOR = new Creator<WordInfo>() {
        @Override
        public WordInfo createFromParcel(Parcel in) {
            return new WordInfo(in);
        }

        @Override
        public WordInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null, for Parcel to fill.
            return new WordInfo[size];
        }
    };
}
