/*
 * Carries one drag-and-drop item: a word id, left and right titles, a boolean state and an int
 * answered value. As a Parcelable, it can be passed between Android components. Equality and
 * hashing cover all five fields, so items with the same values match in lists and sets. Writing
 * and reading go field by field in one fixed order: int, string, string, byte, int. writeToParcel
 * and the Parcel constructor must keep this order the same.
 */
package app.model4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DragDropData implements Parcelable {
    public int wordId;
    public String titleLeft;
    public String titleRight;
    public boolean state;
    public int answered;

    public DragDropData(int wordId, String titleLeft, String titleRight, boolean state, int answered) {
        this.wordId = wordId;
        this.titleLeft = titleLeft;
        this.titleRight = titleRight;
        this.state = state;
        this.answered = answered;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DragDropData that = (DragDropData) o;
        // The int and boolean fields are compared first. The titles go through Objects.equals,
        // which counts two nulls as equal.
        return wordId == that.wordId &&
                state == that.state &&
                answered == that.answered &&
                Objects.equals(titleLeft, that.titleLeft) &&
                Objects.equals(titleRight, that.titleRight);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(wordId, titleLeft, titleRight, state, answered);
    }

    @Override
    public String toString() {
        // The text labels wordId as "wordID" and answered as "answer".
        return "dragDropData{" +
                "wordID=" + wordId +
                ", titleLeft='" + titleLeft + '\'' +
                ", titleRight='" + titleRight + '\'' +
                ", state=" + state +
                ", answer=" + answered +
                '}';
    }

    // Recreates an instance from a Parcel
    public static final Parcelable.Creator<DragDropData> CREATOR = new Parcelable.Creator<DragDropData>() {

        @Override
        public DragDropData createFromParcel(Parcel source) {
            return new DragDropData(source);
        }

        @Override
        public DragDropData[] newArray(int size) {
            // Returns an array of nulls of the requested size, for the Parcelable framework to
            // fill.
            return new DragDropData[size];
        }

    };

    // Constructor that restores the values written by writeToParcel
    public DragDropData(Parcel parcel) {
        // Reads follow the exact order of writeToParcel; moving any one read would shift every
        // later field.
        wordId = parcel.readInt();
        titleLeft = parcel.readString();
        titleRight = parcel.readString();
        // The boolean comes back from a byte: any nonzero byte is true, which matches the 1 or 0
        // that was written.
        state = parcel.readByte() != 0;
        answered = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor: int, two strings, byte, int.
        dest.writeInt(wordId);
        dest.writeString(titleLeft);
        dest.writeString(titleRight);
        dest.writeByte(state ? (byte) 1 : (byte) 0);
        dest.writeInt(answered);
    }

    public String getTitleLeft() {
        return titleLeft;
    }

    public String getTitleRight() {
        return titleRight;
    }

    public int getWordId() {
        return wordId;
    }

}
