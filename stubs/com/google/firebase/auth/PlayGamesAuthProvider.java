// Stand-in (not the real Firebase Auth): a Play Games credential (the server auth code) for the sign-in
// stand-in.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {

    public static final String PROVIDER_ID = "playgames.google.com";

    public static AuthCredential getCredential(String serverAuthCode) {
        return new ProviderCredential(PROVIDER_ID, ProviderCredential.checkNotEmpty(serverAuthCode), null, null);
    }
}
