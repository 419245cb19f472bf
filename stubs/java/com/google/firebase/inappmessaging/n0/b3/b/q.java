package com.google.firebase.inappmessaging.n0.b3.b;

/**
 * Stand-in for a Firebase in-app messaging type that is not served, named by the obfuscated files
 * in com/google/firebase/inappmessaging/n0/b3/b under its own obfuscated name (the real one is
 * unknown):
 * what r makes of the storage (q.a(storage)) to hand to b2.
 */
public final class q {
    private final c.b.a.a.b.a_2 storage;

    private q(c.b.a.a.b.a_2 storage) {
        this.storage = storage;
    }

    public static q a(c.b.a.a.b.a_2 storage) {
        return new q(storage);
    }
}
