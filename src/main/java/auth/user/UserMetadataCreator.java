/*
 * Rebuilds a UserMetadata from a SafeParcel: field 1 is the last sign-in time, field 2 the
 * creation time, other ids are skipped, and reading must stop exactly at the object's end.
 */
package auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the layout that UserMetadata.writeToParcel writes, field by field id.
 */
public final class UserMetadataCreator implements Parcelable.Creator<UserMetadata> {
    @Override
    public UserMetadata createFromParcel(Parcel source) {
        int size = SafeParcelReader.validateObjectHeader(source);
        // Both times stay 0 when their fields are absent, so a stored 0 cannot be told apart from
        // a missing value.
        long lastSignInTimestamp = 0;
        long creationTimestamp = 0;
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    lastSignInTimestamp = SafeParcelReader.readLong(source, header);
                    break;
                case 2:
                    creationTimestamp = SafeParcelReader.readLong(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, size);
        // The constructor takes the last sign-in time first and then the creation time, matching
        // the field ids.
        return new UserMetadata(lastSignInTimestamp, creationTimestamp);
    }

    @Override
    public UserMetadata[] newArray(int size) {
        return new UserMetadata[size];
    }
}
