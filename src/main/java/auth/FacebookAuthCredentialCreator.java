/*
 * Rebuilds a FacebookAuthCredential from a SafeParcel: it reads field headers until the object's
 * end, keeps field 1 as the access token, skips any other field id, and checks that reading
 * stopped exactly at the end.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the layout that FacebookAuthCredential.writeToParcel writes, field by field id.
 */
public final class FacebookAuthCredentialCreator implements Parcelable.Creator<FacebookAuthCredential> {
    @Override
    public FacebookAuthCredential createFromParcel(Parcel source) {
        int size = SafeParcelReader.validateObjectHeader(source);
        // Stays null when field 1 is absent, and the credential is then built with null.
        String accessToken = null;
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    accessToken = SafeParcelReader.createString(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, size);
        return new FacebookAuthCredential(accessToken);
    }

    @Override
    public FacebookAuthCredential[] newArray(int size) {
        // Per the Parcelable.Creator contract, this is an array of the given length with every
        // entry null.
        return new FacebookAuthCredential[size];
    }
}
