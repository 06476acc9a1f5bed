// Stand-in (not the real Firebase Auth): the result of a sign-in through the sign-in stand-in.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();

    AdditionalUserInfo getAdditionalUserInfo();

    AuthCredential getCredential();
}
