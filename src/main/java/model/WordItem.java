package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One word (appId 2) or phrase (appId 3) of a lesson: its id, its audio id and whether the user
 * already knows it. The known flag is what the game screens call done, learned, completed or
 * hidden; revealed marks a known word the user asked to see again on the vocabulary cards.
 */
public class WordItem implements Parcelable, Serializable {
    public int appId;
    public int wordId;
    public int audioId;
    public boolean known;
    public boolean revealed;
    public String text;

    public WordItem(int appId, int wordId, int audioId, boolean known) {
        this.appId = appId;
        this.wordId = wordId;
        this.audioId = audioId;
        this.known = known;
    }

    /**
     * A word of a rules lesson: its id and its written form.
     */
    public WordItem(int wordId, String text) {
        this.wordId = wordId;
        this.text = text;
    }

    public int getAppId() {
        return appId;
    }

    public int getType() {
        return appId;
    }

    public int getSubModuleId() {
        return appId;
    }

    public int getTopicId() {
        return appId;
    }

    public int getLevel() {
        return appId;
    }

    public int getWordId() {
        return wordId;
    }

    public int getId() {
        return wordId;
    }


    public int getAudioId() {
        return audioId;
    }

    public String getText() {
        return text;
    }

    public boolean isDone() {
        return known;
    }

    public boolean isLearned() {
        return known;
    }

    public boolean isCompleted() {
        return known;
    }

    public boolean isChecked() {
        return known;
    }

    public boolean isHidden() {
        return known;
    }

    public void setCompleted(boolean completed) {
        known = completed;
    }

    public void setHidden(boolean hidden) {
        known = hidden;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    public WordItem(Parcel in) {
        appId = in.readInt();
        wordId = in.readInt();
        audioId = in.readInt();
        known = in.readInt() == 1;
        revealed = in.readInt() == 1;
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appId);
        dest.writeInt(wordId);
        dest.writeInt(audioId);
        dest.writeInt(known ? 1 : 0);
        dest.writeInt(revealed ? 1 : 0);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WordItem> CREATOR = new Creator<WordItem>() {
        @Override
        public WordItem createFromParcel(Parcel in) {
            return new WordItem(in);
        }

        @Override
        public WordItem[] newArray(int size) {
            return new WordItem[size];
        }
    };
}
