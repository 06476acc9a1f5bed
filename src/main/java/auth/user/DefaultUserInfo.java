/*
 * Holds one provider's profile data as plain fields and carries it through a Parcel in SafeParcel
 * form. writeToParcel writes the seven values as fields 1 to 7, and CREATOR reads them back by the
 * same ids into the constructor, skipping unknown ids and leaving absent ones null or false. The
 * photo is kept as a string and turned into a Uri only when asked for.
 */
package auth.user;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import auth.ProviderInfo;

/**
 * One provider's view of a user (the "firebase" entry or a provider such as "google.com"): its uid,
 * display name, photo, e-mail, phone number and whether the e-mail is verified.
 */
public final class DefaultUserInfo extends AbstractSafeParcelable implements ProviderInfo {

    /**
     * Reads field headers until the end position returned by validateObjectHeader, sorts each
     * value by id, then checks that reading stopped exactly at that end; a malformed parcel throws
     * there.
     */
    public static final Parcelable.Creator<DefaultUserInfo> CREATOR = new Parcelable.Creator<DefaultUserInfo>() {
        @Override
        public DefaultUserInfo createFromParcel(Parcel source) {
            int size = SafeParcelReader.validateObjectHeader(source);
            String uid = null;
            String providerId = null;
            String displayName = null;
            String photoUrl = null;
            String email = null;
            String phoneNumber = null;
            // These are the defaults if the parcel lacks a field: false here, and null for each
            // string.
            boolean emailVerified = false;
            while (source.dataPosition() < size) {
                int header = SafeParcelReader.readHeader(source);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        uid = SafeParcelReader.createString(source, header);
                        break;
                    case 2:
                        providerId = SafeParcelReader.createString(source, header);
                        break;
                    case 3:
                        displayName = SafeParcelReader.createString(source, header);
                        break;
                    case 4:
                        photoUrl = SafeParcelReader.createString(source, header);
                        break;
                    case 5:
                        email = SafeParcelReader.createString(source, header);
                        break;
                    case 6:
                        phoneNumber = SafeParcelReader.createString(source, header);
                        break;
                    case 7:
                        emailVerified = SafeParcelReader.readBoolean(source, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(source, header);
                        break;
                }
            }
            SafeParcelReader.ensureAtEnd(source, size);
            // The argument order matches the constructor, which is field-id order.
            return new DefaultUserInfo(uid, providerId, displayName, photoUrl, email, phoneNumber, emailVerified);
        }

        @Override
        public DefaultUserInfo[] newArray(int size) {
            return new DefaultUserInfo[size];
        }
    };

    public final String uid;
    public final String providerId;
    public final String displayName;
    /**
     * Kept as a string so it parcels directly; getPhotoUrl parses it on each call.
     */
    public final String photoUrl;
    public final String email;
    public final String phoneNumber;
    public final boolean emailVerified;

    public DefaultUserInfo(String uid, String providerId, String displayName, String photoUrl, String email,
                           String phoneNumber, boolean emailVerified) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        // A null string gives a null Uri; otherwise a new Uri is parsed from the string each time.
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * Returns the same value as isEmailVerified: the ProviderInfo flag reports whether the e-mail
     * is verified.
     */
    @Override
    public boolean isVerified() {
        return emailVerified;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(dest);
        // The ids here must match the cases in CREATOR; null strings are not written (false), so
        // they read back as null.
        SafeParcelWriter.writeString(dest, 1, uid, false);
        SafeParcelWriter.writeString(dest, 2, providerId, false);
        SafeParcelWriter.writeString(dest, 3, displayName, false);
        SafeParcelWriter.writeString(dest, 4, photoUrl, false);
        SafeParcelWriter.writeString(dest, 5, email, false);
        SafeParcelWriter.writeString(dest, 6, phoneNumber, false);
        // The boolean is always written, so false is stored explicitly and reads back as false.
        SafeParcelWriter.writeBoolean(dest, 7, emailVerified);
        // Writes the object's size into the header started above, which the reader needs to find
        // the end.
        SafeParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
