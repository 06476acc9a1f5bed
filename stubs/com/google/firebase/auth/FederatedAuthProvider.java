// Stand-in (not the real Firebase Auth): a provider signed in through FirebaseAuth.startActivityForSignInWithProvider.
package com.google.firebase.auth;

public abstract class FederatedAuthProvider {

    public abstract String getProviderId();
}
