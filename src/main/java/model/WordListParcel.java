/*
 * Wraps a list of WordItem so that it travels in a Bundle or Intent as one Parcelable. The list is
 * written with writeTypedList and read back with createTypedArrayList using WordItem.CREATOR, so
 * each item goes through WordItem's own Parcel code.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Carries a lesson's word list between activities and fragments ("listWordsID", "ListWords").
 */
public class WordListParcel implements Parcelable {
    public ArrayList<WordItem> items;

    public WordListParcel(ArrayList<WordItem> items) {
        // A null list becomes an empty one, so an object built here never holds null items.
        this.items = items != null ? items : new ArrayList<WordItem>();
    }

    public ArrayList<WordItem> getItems() {
        return items;
    }

    public ArrayList<WordItem> getWords() {
        return items;
    }

    public WordListParcel(Parcel in) {
        items = in.createTypedArrayList(WordItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WordListParcel> CREATOR = new Creator<WordListParcel>() {
        @Override
        public WordListParcel createFromParcel(Parcel in) {
            return new WordListParcel(in);
        }

        @Override
        public WordListParcel[] newArray(int size) {
            return new WordListParcel[size];
        }
    };
}
