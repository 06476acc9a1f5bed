/*
 * Rebuilds a TwitterAuthCredential from a SafeParcel: field 1 is the token, field 2 the secret,
 * other field ids are skipped, and reading must stop exactly at the object's end.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the layout that TwitterAuthCredential.writeToParcel writes, field by field id.
 */
public final class TwitterAuthCredentialCreator implements Parcelable.Creator<TwitterAuthCredential> {
    @Override
    public TwitterAuthCredential createFromParcel(Parcel source) {
        int size = SafeParcelReader.validateObjectHeader(source);
        String token = null;
        // Each string stays null if its field is absent.
        String secret = null;
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    token = SafeParcelReader.createString(source, header);
                    break;
                case 2:
                    secret = SafeParcelReader.createString(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, size);
        // The constructor takes the token first and then the secret, in field-id order.
        return new TwitterAuthCredential(token, secret);
    }

    @Override
    public TwitterAuthCredential[] newArray(int size) {
        // Per Parcelable.Creator, this is an array of that length with null entries.
        return new TwitterAuthCredential[size];
    }
}
