// Stand-in (not the real Firebase Auth): a signed-in user of the sign-in stand-in. The profile getters are
// abstract (the sign-in stand-in's own user and the project's vendored user implement them); the account
// operations go through FirebaseAuth, which keeps the accounts in a file on this machine.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser extends AbstractSafeParcelable {

    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();

    public abstract String getProviderId();

    public abstract boolean isAnonymous();

    public abstract boolean isEmailVerified();

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.getInstance().getIdToken(this);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.getInstance().updateProfile(this, request);
    }

    public Task<Void> reload() {
        return FirebaseAuth.getInstance().reload(this);
    }

    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.getInstance().sendEmailVerification(this);
    }

    public Task<Void> updateEmail(String email) {
        return FirebaseAuth.getInstance().updateEmail(this, email);
    }
}
