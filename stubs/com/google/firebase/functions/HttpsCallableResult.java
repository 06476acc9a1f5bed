// Stand-in for Firebase Functions' HttpsCallableResult (outside code that no registry serves): what a callable of
// the stand-in (stubs.firebase.Callables) answered.
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
