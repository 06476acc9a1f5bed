/*
 * Holds a refresh token, an access token, a lifetime and an issue time, and converts them to and
 * from a Parcel in the SafeParcel format. Each field is written with its numeric id, 1 to 4, and a
 * header. CREATOR reads fields by id in whatever order they appear, so its ids must match those in
 * writeToParcel. A field missing from the parcel keeps null or 0.
 */
package api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A user's token state from the auth server: refresh token, access token (a JWT), its lifetime in
 * seconds and when it was issued.
 */
public final class TokenResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<TokenResponse> CREATOR = new Parcelable.Creator<TokenResponse>() {
        @Override
        public TokenResponse createFromParcel(Parcel source) {
            // validateObjectHeader returns the end position of this object, and the loop reads
            // fields up to that position.
            int size = SafeParcelReader.validateObjectHeader(source);
            String refreshToken = null;
            String accessToken = null;
            long expiresIn = 0;
            long issuedAt = 0;
            while (source.dataPosition() < size) {
                int header = SafeParcelReader.readHeader(source);
                // The field id from the header, not the reading order, chooses which value is
                // filled.
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        refreshToken = SafeParcelReader.createString(source, header);
                        break;
                    case 2:
                        accessToken = SafeParcelReader.createString(source, header);
                        break;
                    case 3:
                        expiresIn = SafeParcelReader.readLong(source, header);
                        break;
                    case 4:
                        issuedAt = SafeParcelReader.readLong(source, header);
                        break;
                    default:
                        // Unknown ids are skipped, so a parcel with extra fields can still be
                        // read.
                        SafeParcelReader.skipUnknownField(source, header);
                        break;
                }
            }
            // Fails unless reading stopped exactly at the object's end.
            SafeParcelReader.ensureAtEnd(source, size);
            return new TokenResponse(refreshToken, accessToken, expiresIn, issuedAt);
        }

        @Override
        public TokenResponse[] newArray(int size) {
            return new TokenResponse[size];
        }
    };

    public final String refreshToken;
    public final String accessToken;
    public final long expiresIn;
    public final long issuedAt;

    public TokenResponse(String refreshToken, String accessToken, long expiresIn, long issuedAt) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.issuedAt = issuedAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
        // With the last argument false, a null string is left out rather than written, so on
        // reading it keeps its default of null.
        SafeParcelWriter.writeString(dest, 1, refreshToken, false);
        SafeParcelWriter.writeString(dest, 2, accessToken, false);
        SafeParcelWriter.writeLong(dest, 3, expiresIn);
        SafeParcelWriter.writeLong(dest, 4, issuedAt);
        // Writes the object's size at headerPosition; createFromParcel later uses that size as its
        // reading bound.
        SafeParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
