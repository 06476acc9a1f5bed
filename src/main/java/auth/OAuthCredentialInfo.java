/*
 * Carries a provider id, ID token and access token through a Parcel in SafeParcel form:
 * writeToParcel writes each one as a numbered field, and CREATOR reads them back by the same
 * numbers (1 provider id, 2 ID token, 3 access token).
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The OAuth credential a user last signed in with: provider id, ID token and access token.
 */
public final class OAuthCredentialInfo extends AbstractSafeParcelable {

    public static final Parcelable.Creator<OAuthCredentialInfo> CREATOR = new Parcelable.Creator<OAuthCredentialInfo>() {
        @Override
        public OAuthCredentialInfo createFromParcel(Parcel source) {
            // validateObjectHeader returns the position where this object's data ends, not a
            // length, which is why the loop compares it with dataPosition().
            int size = SafeParcelReader.validateObjectHeader(source);
            String providerId = null;
            String idToken = null;
            String accessToken = null;
            while (source.dataPosition() < size) {
                int header = SafeParcelReader.readHeader(source);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        providerId = SafeParcelReader.createString(source, header);
                        break;
                    case 2:
                        idToken = SafeParcelReader.createString(source, header);
                        break;
                    case 3:
                        accessToken = SafeParcelReader.createString(source, header);
                        break;
                    default:
                        // Unknown field ids are skipped, so a parcel with extra fields still
                        // reads; a field that never appears leaves its value null.
                        SafeParcelReader.skipUnknownField(source, header);
                        break;
                }
            }
            SafeParcelReader.ensureAtEnd(source, size);
            return new OAuthCredentialInfo(providerId, idToken, accessToken);
        }

        @Override
        public OAuthCredentialInfo[] newArray(int size) {
            return new OAuthCredentialInfo[size];
        }
    };

    public final String providerId;
    public final String idToken;
    public final String accessToken;

    public OAuthCredentialInfo(String providerId, String idToken, String accessToken) {
        this.providerId = providerId;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
        // With false as the last argument, a null string is not written at all, so the reader sees
        // no such field and keeps null.
        SafeParcelWriter.writeString(dest, 1, providerId, false);
        SafeParcelWriter.writeString(dest, 2, idToken, false);
        SafeParcelWriter.writeString(dest, 3, accessToken, false);
        // Patches the object's total size into the header begun above; without it the reader
        // cannot find where the object ends.
        SafeParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
