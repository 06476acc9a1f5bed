package oblanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes a Parcelable as a binder call argument: 1 and the object, or 0 for null.
 */
public final class ParcelHelper {

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
