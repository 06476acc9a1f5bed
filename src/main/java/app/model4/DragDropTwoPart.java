/*
 * Carries a word item made of two title parts and a final string, with a boolean state. As a
 * Parcelable, it can be passed between Android components. Equality and hashing use all five
 * fields. The Parcel is written and read in the order int, three strings, byte; writeToParcel and
 * the Parcel constructor must stay in step. The byte comes last here, unlike DragDropData, where
 * an int follows it.
 */
package app.model4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class DragDropTwoPart implements Parcelable {
    public int wordId;
    public String titleLeft;
    public String titleRight;
    public String finalString;
    public boolean state;


    public DragDropTwoPart(int wordId, String titleLeft, String titleRight, String finalString, boolean state) {
        this.wordId = wordId;
        this.titleLeft = titleLeft;
        this.titleRight = titleRight;
        this.finalString = finalString;
        this.state = state;
    }
    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DragDropTwoPart that = (DragDropTwoPart) o;
        // The titles and finalString are compared with Objects.equals, so null fields match other
        // nulls.
        return wordId == that.wordId &&
                state == that.state &&
                Objects.equals(titleLeft, that.titleLeft) &&
                Objects.equals(titleRight, that.titleRight) &&
                Objects.equals(finalString, that.finalString);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals uses, which keeps the equals and hashCode contract.
        return Objects.hash(wordId, titleLeft, titleRight, finalString, state);
    }

    @Override
    public String toString() {
        // The text uses the label "DragDropDataFrom2Parts" and not the class name.
        return "DragDropDataFrom2Parts{" +
                "wordID=" + wordId +
                ", titleLeft='" + titleLeft + '\'' +
                ", titleRight='" + titleRight + '\'' +
                ", finalString='" + finalString + '\'' +
                ", state=" + state +
                '}';
    }

    // Recreates an instance from a Parcel
    public static final Parcelable.Creator<DragDropTwoPart> CREATOR = new Parcelable.Creator<DragDropTwoPart>() {

        @Override
        public DragDropTwoPart createFromParcel(Parcel source) {
            return new DragDropTwoPart(source);
        }

        @Override
        public DragDropTwoPart[] newArray(int size) {
            return new DragDropTwoPart[size];
        }

    };

    // Constructor that restores the values written by writeToParcel
    public DragDropTwoPart(Parcel parcel) {
        // Reads in the same order writeToParcel writes; finalString is the third string.
        wordId = parcel.readInt();
        titleLeft = parcel.readString();
        titleRight = parcel.readString();
        finalString = parcel.readString();
        // Any nonzero byte becomes true, which matches the 1 or 0 that was written.
        state = parcel.readByte() != 0;
    }

    /**
     * The state byte must stay last to match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(wordId);
        dest.writeString(titleLeft);
        dest.writeString(titleRight);
        dest.writeString(finalString);
        dest.writeByte(state ? (byte) 1 : (byte) 0);
    }

    public String getFinalString() {
        return finalString;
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
