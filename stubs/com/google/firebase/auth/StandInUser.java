// Stand-in (not the real Firebase Auth): the user of an account of the sign-in stand-in. It holds only the
// uid and reads the rest from the account file on each call, so changes show at once.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Parcel;

import org.json.JSONObject;

final class StandInUser extends FirebaseUser {

    private final String uid;

    StandInUser(String uid) {
        this.uid = uid;
    }

    private JSONObject account() {
        JSONObject account = AccountStore.byUid(AccountStore.read(), uid);
        return account != null ? account : new JSONObject();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getEmail() {
        return account().optString("email", null);
    }

    @Override
    public String getDisplayName() {
        return account().optString("displayName", null);
    }

    @Override
    public Uri getPhotoUrl() {
        String photo = account().optString("photoUrl", null);
        return photo == null ? null : Uri.parse(photo);
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public boolean isAnonymous() {
        return account().optBoolean("anonymous", false);
    }

    @Override
    public boolean isEmailVerified() {
        return account().optBoolean("emailVerified", false);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInUser && uid.equals(((StandInUser) other).uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
