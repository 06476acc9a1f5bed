// Stand-in (not the real Firebase Auth): a Google credential (the ID token of the Google account) for the
// sign-in stand-in.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if ((idToken == null || idToken.isEmpty()) && (accessToken == null || accessToken.isEmpty())) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new ProviderCredential(PROVIDER_ID, idToken != null ? idToken : accessToken, null, null);
    }
}
