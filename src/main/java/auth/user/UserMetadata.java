/*
 * Holds a user's last sign-in and creation timestamps as two immutable longs. toJson exposes them
 * under keys named after the fields, and writeToParcel stores them under ids 1 and 2, which the
 * UserMetadataCreator set as CREATOR reads back through the annotated constructor.
 */
package auth.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import auth.AccountMetadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in and creation timestamps of a user.
 */
@SafeParcelable.Class(creator = "DefaultFirebaseUserMetadataCreator")
public final class UserMetadata implements AccountMetadata {

    /**
     * Rebuilds instances from parcels written by writeToParcel, using the ids declared on the
     * fields below.
     */
    public static final Parcelable.Creator<UserMetadata> CREATOR = new UserMetadataCreator();

    @SafeParcelable.Field(getter = "getLastSignInTimestamp", id = 1)
    public final long lastSignInTimestamp;
    @SafeParcelable.Field(getter = "getCreationTimestamp", id = 2)
    public final long creationTimestamp;

    @SafeParcelable.Constructor
    public UserMetadata(@SafeParcelable.Param(id = 1) long lastSignInTimestamp,
                 @SafeParcelable.Param(id = 2) long creationTimestamp) {
        // Values are stored as given; no range or ordering between the two timestamps is checked.
        this.lastSignInTimestamp = lastSignInTimestamp;
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Converts the current metadata object to JSON.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The keys match the field names, so the JSON form can be read back field by field.
            json.put("lastSignInTimestamp", lastSignInTimestamp);
            json.put("creationTimestamp", creationTimestamp);
        } catch (JSONException e) {
            // Ignored; the object is returned with whatever was added.
        }
        return json;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginPos = SafeParcelWriter.beginObjectHeader(dest);
        // Each long goes under the id declared on its field; changing an id requires the same
        // change in the reader.
        SafeParcelWriter.writeLong(dest, 1, lastSignInTimestamp);
        SafeParcelWriter.writeLong(dest, 2, creationTimestamp);
        SafeParcelWriter.finishObjectHeader(dest, beginPos);
    }

    @Override
    public final int describeContents() {
        // Zero declares that the parcel carries no file descriptors.
        return 0;
    }
}
