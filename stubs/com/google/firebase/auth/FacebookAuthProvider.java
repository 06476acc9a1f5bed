// Stand-in (not the real Firebase Auth): a Facebook credential (the access token) for the sign-in stand-in.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new ProviderCredential(PROVIDER_ID, ProviderCredential.checkNotEmpty(accessToken), null, null);
    }
}
