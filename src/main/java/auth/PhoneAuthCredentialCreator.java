/*
 * Rebuilds a PhoneAuthCredential from a SafeParcel by reading field headers until the object's end
 * and sorting each value by its field id, 1 to 7; other ids are skipped, and the read must stop
 * exactly at the end.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the layout that PhoneAuthCredential.writeToParcel writes, field by field id.
 */
public final class PhoneAuthCredentialCreator implements Parcelable.Creator<PhoneAuthCredential> {
    @Override
    public PhoneAuthCredential createFromParcel(Parcel source) {
        // The returned value is the end position of the object's data, despite the name size.
        int size = SafeParcelReader.validateObjectHeader(source);
        String sessionInfo = null;
        String smsCode = null;
        // Fields absent from the parcel keep these defaults: null for the strings and false for
        // the two flags.
        boolean hasVerificationProof = false;
        String phoneNumber = null;
        boolean autoCreate = false;
        String temporaryProof = null;
        String mfaEnrollmentId = null;
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    sessionInfo = SafeParcelReader.createString(source, header);
                    break;
                case 2:
                    smsCode = SafeParcelReader.createString(source, header);
                    break;
                case 3:
                    hasVerificationProof = SafeParcelReader.readBoolean(source, header);
                    break;
                case 4:
                    phoneNumber = SafeParcelReader.createString(source, header);
                    break;
                case 5:
                    autoCreate = SafeParcelReader.readBoolean(source, header);
                    break;
                case 6:
                    temporaryProof = SafeParcelReader.createString(source, header);
                    break;
                case 7:
                    mfaEnrollmentId = SafeParcelReader.createString(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        // Throws if the last field did not end exactly at the object's end, so a malformed parcel
        // fails here instead of yielding a partial credential.
        SafeParcelReader.ensureAtEnd(source, size);
        // The arguments follow field-id order, 1 through 7.
        return new PhoneAuthCredential(sessionInfo, smsCode, hasVerificationProof, phoneNumber, autoCreate, temporaryProof, mfaEnrollmentId);
    }

    @Override
    public PhoneAuthCredential[] newArray(int size) {
        return new PhoneAuthCredential[size];
    }
}
