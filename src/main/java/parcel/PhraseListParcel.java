/*
 * Wraps a list of DragDropTwoPart items so it can travel through a Parcel, for example inside a
 * Bundle: writeToParcel writes the list as a typed list, and the Parcel constructor, reached
 * through CREATOR, reads it back with DragDropTwoPart.CREATOR.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.model4.DragDropTwoPart;

/**
 * The split phrases of the complete-the-phrase game ("dataList").
 */
public class PhraseListParcel implements Parcelable {
    public ArrayList<DragDropTwoPart> items;

    public PhraseListParcel(ArrayList<DragDropTwoPart> items) {
        // A null list becomes an empty one, so objects built here never hand null to getItems or
        // writeToParcel.
        this.items = items != null ? items : new ArrayList<DragDropTwoPart>();
    }

    public ArrayList<DragDropTwoPart> getItems() {
        return items;
    }

    public PhraseListParcel(Parcel in) {
        items = in.createTypedArrayList(DragDropTwoPart.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhraseListParcel> CREATOR = new Creator<PhraseListParcel>() {
        @Override
        public PhraseListParcel createFromParcel(Parcel in) {
            return new PhraseListParcel(in);
        }

        @Override
        public PhraseListParcel[] newArray(int size) {
            return new PhraseListParcel[size];
        }
    };
}
