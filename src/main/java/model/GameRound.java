/*
 * Carries one lesson round as a Parcelable: app, circle and game ids, title and word list. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them: three ints,
 * a string, then a typed list. Adding or reordering a field means changing both together, or the
 * values are read into the wrong fields.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One round of a lesson: the app, the circle game it belongs to (for reviews, the review mode),
 * the game to play, its title and the words it asks about.
 */
public class GameRound implements Parcelable {
    public int appId;
    public int circleId;
    public int gameId;
    public String title;
    public ArrayList<WordItem> words;

    public GameRound(int appId, int circleId, int gameId, String title, ArrayList<WordItem> words) {
        this.appId = appId;
        this.circleId = circleId;
        this.gameId = gameId;
        this.title = title;
        this.words = words;
    }

    public int getAppId() {
        return appId;
    }

    public int getCircleId() {
        return circleId;
    }

    /**
     * Same value as getCircleId; for review rounds that slot holds the review mode.
     */
    public int getReviewType() {
        return circleId;
    }

    public int getGameId() {
        return gameId;
    }

    public String getTitle() {
        return title;
    }

    public String getGameName() {
        return title;
    }

    public ArrayList<WordItem> getWords() {
        return words;
    }

    public void setWords(ArrayList<WordItem> words) {
        this.words = words;
    }

    public GameRound(Parcel in) {
        appId = in.readInt();
        circleId = in.readInt();
        gameId = in.readInt();
        title = in.readString();
        // Builds a new list through WordItem.CREATOR; a list written as null reads back as null.
        words = in.createTypedArrayList(WordItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appId);
        dest.writeInt(circleId);
        dest.writeInt(gameId);
        dest.writeString(title);
        dest.writeTypedList(words);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks this static field up by name when unparcelling; GameRoundListParcel also
     * passes it to createTypedArrayList.
     */
    public static final Creator<GameRound> CREATOR = new Creator<GameRound>() {
        @Override
        public GameRound createFromParcel(Parcel in) {
            return new GameRound(in);
        }

        @Override
        public GameRound[] newArray(int size) {
            return new GameRound[size];
        }
    };
}
