package com.google.firebase.inappmessaging.n0;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inappmessaging.n0.b3.b.q;

/**
 * Stand-in for a Firebase in-app messaging type that is not served, named by the obfuscated files
 * in com/google/firebase/inappmessaging/n0/b3/b under its own obfuscated name (the real one is
 * unknown):
 * the object r builds from the wrapped storage and the other provided objects, which it keeps.
 */
public class b2 {
    private final q storage;
    private final com.google.firebase.analytics.a.a_2 analytics;
    private final c.b.d.b_2 settings;
    private final FirebaseInstanceId firebaseInstanceId;
    private final com.google.firebase.inappmessaging.n0.c3.a_2 transportManager;
    private final p protoMarshallerClient;

    public b2(
            q storage,
            com.google.firebase.analytics.a.a_2 analytics,
            c.b.d.b_2 settings,
            FirebaseInstanceId firebaseInstanceId,
            com.google.firebase.inappmessaging.n0.c3.a_2 transportManager,
            p protoMarshallerClient) {
        this.storage = storage;
        this.analytics = analytics;
        this.settings = settings;
        this.firebaseInstanceId = firebaseInstanceId;
        this.transportManager = transportManager;
        this.protoMarshallerClient = protoMarshallerClient;
    }
}
