/*
 * A phone second factor that crosses a Parcel in SafeParcel form: writeToParcel writes the uid,
 * display name, enrollment time and phone number as fields 1 to 4, and CREATOR reads them back by
 * the same ids, skipping any others. The getters return the stored fields, except getFactorId,
 * which always returns "phone".
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * An enrolled phone second factor: its enrollment id, display name, enrollment time and number.
 */
public final class PhoneFactorInfo extends MultiFactorInfo {

    public static final Parcelable.Creator<PhoneFactorInfo> CREATOR = new Parcelable.Creator<PhoneFactorInfo>() {
        @Override
        public PhoneFactorInfo createFromParcel(Parcel source) {
            int size = SafeParcelReader.validateObjectHeader(source);
            String uid = null;
            String displayName = null;
            // Stays 0 when field 3 is absent; the strings stay null when their fields are absent.
            long enrollmentTimestamp = 0;
            String phoneNumber = null;
            while (source.dataPosition() < size) {
                int header = SafeParcelReader.readHeader(source);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        uid = SafeParcelReader.createString(source, header);
                        break;
                    case 2:
                        displayName = SafeParcelReader.createString(source, header);
                        break;
                    case 3:
                        enrollmentTimestamp = SafeParcelReader.readLong(source, header);
                        break;
                    case 4:
                        phoneNumber = SafeParcelReader.createString(source, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(source, header);
                        break;
                }
            }
            // Throws if reading did not stop exactly at the object's end.
            SafeParcelReader.ensureAtEnd(source, size);
            return new PhoneFactorInfo(uid, displayName, enrollmentTimestamp, phoneNumber);
        }

        @Override
        public PhoneFactorInfo[] newArray(int size) {
            return new PhoneFactorInfo[size];
        }
    };

    public final String uid;
    public final String displayName;
    public final long enrollmentTimestamp;
    public final String phoneNumber;

    public PhoneFactorInfo(String uid, String displayName, long enrollmentTimestamp, String phoneNumber) {
        this.uid = uid;
        this.displayName = displayName;
        this.enrollmentTimestamp = enrollmentTimestamp;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public long getEnrollmentTimestamp() {
        return enrollmentTimestamp;
    }

    @Override
    public String getFactorId() {
        // This is a constant, not a stored field, so it is not parceled and is the same for every
        // instance.
        return "phone";
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
        // Null strings are left out (false), so the reader sees them as absent and keeps null.
        SafeParcelWriter.writeString(dest, 1, uid, false);
        SafeParcelWriter.writeString(dest, 2, displayName, false);
        // The long is always written, so a zero time reads back as 0, just as an absent field
        // would.
        SafeParcelWriter.writeLong(dest, 3, enrollmentTimestamp);
        SafeParcelWriter.writeString(dest, 4, phoneNumber, false);
        // Fills in the object's size at the header position; the reader needs it to know where the
        // object ends.
        SafeParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
