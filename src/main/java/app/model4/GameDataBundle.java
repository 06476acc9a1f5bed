/*
 * Bundles two lists of game items, match items and phrase items, into one Parcelable so they
 * travel together. Each list is written with writeTypedList. It is read back with
 * createTypedArrayList, using its element type's CREATOR, in the order matchItems then
 * phraseItems, so both methods must keep that order. Equality and hashing go through the lists,
 * and so through each element's own equals and hashCode.
 */
package app.model4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class GameDataBundle implements Parcelable {
    public ArrayList<DragDropData> matchItems;
    public ArrayList<DragDropTwoPart> phraseItems;

    public GameDataBundle(ArrayList<DragDropData> matchItems, ArrayList<DragDropTwoPart> phraseItems) {
        this.matchItems = matchItems;
        this.phraseItems = phraseItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GameDataBundle that = (GameDataBundle) o;
        return Objects.equals(matchItems, that.matchItems) &&
                Objects.equals(phraseItems, that.phraseItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(matchItems, phraseItems);
    }

    @Override
    public String toString() {
        return "GamesAsyncDataContainer{" +
                "listMatchData=" + matchItems +
                ", listCompletePhrData=" + phraseItems +
                '}';
    }

    // Recreates an instance from a Parcel
    public static final Parcelable.Creator<GameDataBundle> CREATOR = new Parcelable.Creator<GameDataBundle>() {

        @Override
        public GameDataBundle createFromParcel(Parcel source) {
            return new GameDataBundle(source);
        }

        @Override
        public GameDataBundle[] newArray(int size) {
            return new GameDataBundle[size];
        }

    };

    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList records a null list as length -1. createTypedArrayList turns that back
        // into null, so a null list comes back null.
        dest.writeTypedList(matchItems);
        dest.writeTypedList(phraseItems);
    }

    // Constructor that restores the values written by writeToParcel
    public GameDataBundle(Parcel parcel) {
        // Each element is rebuilt by its class's CREATOR, so that class's field order sets the
        // layout inside each list.
        matchItems = parcel.createTypedArrayList(DragDropData.CREATOR);
        phraseItems = parcel.createTypedArrayList(DragDropTwoPart.CREATOR);
    }

    public ArrayList<DragDropTwoPart> getPhraseItems() {
        return phraseItems;
    }

    public ArrayList<DragDropData> getMatchItems() {
        return matchItems;
    }

}
