/*
 * Rebuilds a PlayGamesAuthCredential from a SafeParcel: field 1 is the server auth code, any other
 * field id is skipped, and reading must stop exactly at the object's end.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the layout that PlayGamesAuthCredential.writeToParcel writes, field by field id.
 */
public final class PlayGamesAuthCredentialCreator implements Parcelable.Creator<PlayGamesAuthCredential> {
    @Override
    public PlayGamesAuthCredential createFromParcel(Parcel source) {
        // Returns the end position of the object's data, which the loop compares with
        // dataPosition().
        int size = SafeParcelReader.validateObjectHeader(source);
        // Left null when field 1 never appears; the credential is then built with null.
        String serverAuthCode = null;
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    serverAuthCode = SafeParcelReader.createString(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, size);
        return new PlayGamesAuthCredential(serverAuthCode);
    }

    @Override
    public PlayGamesAuthCredential[] newArray(int size) {
        return new PlayGamesAuthCredential[size];
    }
}
