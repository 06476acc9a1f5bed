// Stand-in (not the real Firebase Auth): the AuthResult and AdditionalUserInfo that the sign-in stand-in
// hands back.
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;

final class SignInResult implements AuthResult, AdditionalUserInfo {

    private final FirebaseUser user;
    private final String providerId;
    private final boolean newUser;
    private final AuthCredential credential;

    SignInResult(FirebaseUser user, String providerId, boolean newUser, AuthCredential credential) {
        this.user = user;
        this.providerId = providerId;
        this.newUser = newUser;
        this.credential = credential;
    }

    @Override
    public FirebaseUser getUser() {
        return user;
    }

    @Override
    public AdditionalUserInfo getAdditionalUserInfo() {
        return this;
    }

    @Override
    public AuthCredential getCredential() {
        return credential;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    /** A social provider's profile: its name under the keys the providers use ("name", "displayName"). */
    @Override
    public Map<String, Object> getProfile() {
        Map<String, Object> profile = new HashMap<>();
        String name = user.getDisplayName();
        if (name != null) {
            profile.put("name", name);
            profile.put("displayName", name);
        }
        if (user.getEmail() != null) {
            profile.put("email", user.getEmail());
        }
        return profile;
    }

    @Override
    public String getUsername() {
        // This is always null, where Firebase gives the provider's user name for providers such as
        // GitHub and Twitter.
        return null;
    }

    @Override
    public boolean isNewUser() {
        return newUser;
    }
}
