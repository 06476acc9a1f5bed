// Stand-in for Firebase Functions' FirebaseFunctions (outside code that no registry serves): the app's callable
// functions, run on this machine by stubs.firebase.Callables instead of on a server.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
