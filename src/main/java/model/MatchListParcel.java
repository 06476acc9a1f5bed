/*
 * Wraps the match game's word pairs in one Parcelable so the list can be saved and restored as a
 * single value. The list constructor replaces null with an empty list. Each DragDropData is
 * written by its own writeToParcel and rebuilt by DragDropData.CREATOR, so the two must stay in
 * step.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.model4.DragDropData;

/**
 * The word pairs of the match game ("allListWords").
 */
public class MatchListParcel implements Parcelable {
    public ArrayList<DragDropData> items;

    public MatchListParcel(ArrayList<DragDropData> items) {
        this.items = items != null ? items : new ArrayList<DragDropData>();
    }

    public ArrayList<DragDropData> getItems() {
        return items;
    }

    public MatchListParcel(Parcel in) {
        // Pairs come back in the order they were written.
        items = in.createTypedArrayList(DragDropData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MatchListParcel> CREATOR = new Creator<MatchListParcel>() {
        @Override
        public MatchListParcel createFromParcel(Parcel in) {
            return new MatchListParcel(in);
        }

        @Override
        public MatchListParcel[] newArray(int size) {
            return new MatchListParcel[size];
        }
    };
}
