// Stand-in for Firebase Realtime Database's DatabaseError (outside code that no registry serves). The local
// database stand-in has no rules and no network, so it reports none; the type is what listeners receive.
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
