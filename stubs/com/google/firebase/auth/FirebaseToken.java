// Stand-in (the Admin SDK's verified ID token, for the stand-in servers on this machine): whose token it is.
package com.google.firebase.auth;

public class FirebaseToken {

    private final String uid;
    private final String email;

    FirebaseToken(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
