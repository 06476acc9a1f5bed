/*
 * Wraps the rounds of a lesson in one Parcelable so the whole list can be saved and restored as a
 * single value. The list constructor replaces null with an empty list. Each round is written by
 * GameRound.writeToParcel and read back by GameRound.CREATOR.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The rounds of the current lesson, kept across a restart ("listGames").
 */
public class GameRoundListParcel implements Parcelable {
    public ArrayList<GameRound> rounds;

    public GameRoundListParcel(ArrayList<GameRound> rounds) {
        this.rounds = rounds != null ? rounds : new ArrayList<GameRound>();
    }

    public ArrayList<GameRound> getRounds() {
        return rounds;
    }

    public GameRoundListParcel(Parcel in) {
        // Rounds come back in the order they were written.
        rounds = in.createTypedArrayList(GameRound.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(rounds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameRoundListParcel> CREATOR = new Creator<GameRoundListParcel>() {
        @Override
        public GameRoundListParcel createFromParcel(Parcel in) {
            return new GameRoundListParcel(in);
        }

        @Override
        public GameRoundListParcel[] newArray(int size) {
            return new GameRoundListParcel[size];
        }
    };
}
