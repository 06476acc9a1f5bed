// Stand-in (not the real Firebase Auth): a credential handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {

    /** The provider id, such as "google.com". */
    public abstract String getProvider();

    public abstract String getSignInMethod();
}
