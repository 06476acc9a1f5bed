// Stand-in for Firebase Functions' HttpsCallableReference (outside code that no registry serves): one callable,
// run by stubs.firebase.Callables; the Task fails with the callable's error.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import stubs.firebase.Callables;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(Callables.call(name, data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
