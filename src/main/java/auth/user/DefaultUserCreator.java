/*
 * Rebuilds a DefaultUser from a parcel written by DefaultUser.writeToParcel. It reads the object
 * header to learn where the object ends, then loops over field headers, dispatching on ids 1 to 12
 * into local variables and skipping any other id. All values then go to the annotated DefaultUser
 * constructor in one call. A field missing from the parcel keeps its initial value: null, or false
 * for newUser.
 */
package auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import api.TokenResponse;

import auth.OAuthCredentialInfo;

import java.util.ArrayList;

public final class DefaultUserCreator implements Parcelable.Creator<DefaultUser> {
    @Override
    public DefaultUser createFromParcel(Parcel source) {
        // validateObjectHeader returns the parcel position where this object ends, not a field
        // count; the loop compares against it.
        int size = SafeParcelReader.validateObjectHeader(source);
        TokenResponse cachedTokenState = null;
        DefaultUserInfo defaultAuthUserInfo = null;
        String firebaseAppName = null;
        String userType = null;
        ArrayList<DefaultUserInfo> userInfos = null;
        ArrayList<String> providers = null;
        String currentVersion = null;
        Boolean anonymous = null;
        UserMetadata metadata = null;
        OAuthCredentialInfo defaultOAuthCredential = null;
        MultiFactorInfoList multiFactorInfoList = null;
        boolean newUser = false;
        // Fields may arrive in any order; each pass reads one header and consumes exactly that
        // field's bytes.
        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            // The id is packed into the header together with the field's size; getFieldId extracts
            // it.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    cachedTokenState = SafeParcelReader.createParcelable(source, header, TokenResponse.CREATOR);
                    break;
                case 2:
                    defaultAuthUserInfo = SafeParcelReader.createParcelable(source, header, DefaultUserInfo.CREATOR);
                    break;
                case 3:
                    firebaseAppName = SafeParcelReader.createString(source, header);
                    break;
                case 4:
                    userType = SafeParcelReader.createString(source, header);
                    break;
                case 5:
                    // Rebuilds each element with DefaultUserInfo.CREATOR, matching writeTypedList
                    // on the writing side.
                    userInfos = SafeParcelReader.createTypedList(source, header, DefaultUserInfo.CREATOR);
                    break;
                case 6:
                    providers = SafeParcelReader.createStringList(source, header);
                    break;
                case 7:
                    currentVersion = SafeParcelReader.createString(source, header);
                    break;
                case 8:
                    // Reads a Boolean object, so a null written for field 8 comes back as null.
                    anonymous = SafeParcelReader.readBooleanObject(source, header);
                    break;
                case 9:
                    metadata = SafeParcelReader.createParcelable(source, header, UserMetadata.CREATOR);
                    break;
                case 10:
                    newUser = SafeParcelReader.readBoolean(source, header);
                    break;
                case 11:
                    defaultOAuthCredential = SafeParcelReader.createParcelable(source, header, OAuthCredentialInfo.CREATOR);
                    break;
                case 12:
                    multiFactorInfoList = SafeParcelReader.createParcelable(source, header, MultiFactorInfoList.CREATOR);
                    break;
                default:
                    // Skipping by the size in the header lets parcels with extra, unknown fields
                    // still be read.
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        // Fails if reading did not stop exactly at the object's end, which catches a header whose
        // sizes do not match its contents.
        SafeParcelReader.ensureAtEnd(source, size);
        return new DefaultUser(
                cachedTokenState, defaultAuthUserInfo, firebaseAppName, userType, userInfos, providers,
                currentVersion, anonymous, metadata, newUser, defaultOAuthCredential, multiFactorInfoList);
    }

    @Override
    public DefaultUser[] newArray(int size) {
        // Parcel uses this to create typed arrays; the slots start out null.
        return new DefaultUser[size];
    }
}
