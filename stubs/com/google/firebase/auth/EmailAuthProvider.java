// Stand-in (not the real Firebase Auth): e-mail and password credentials for the sign-in stand-in.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static final String PROVIDER_ID = "password";

    public static AuthCredential getCredential(String email, String password) {
        return new ProviderCredential(PROVIDER_ID, null, ProviderCredential.checkNotEmpty(email),
                ProviderCredential.checkNotEmpty(password));
    }
}
