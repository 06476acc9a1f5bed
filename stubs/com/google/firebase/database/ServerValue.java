// Stand-in for Firebase Realtime Database's ServerValue (outside code that no registry serves): the placeholder
// that the local database stand-in replaces with the time of the write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
