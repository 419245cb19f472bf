package c.b.a.a.b;

import android.content.Context;

/**
 * Stand-in for a Firebase in-app messaging type that is not served, named by the obfuscated files
 * in com/google/firebase/inappmessaging/n0/b3/b under its own obfuscated name (the real one is
 * unknown):
 * the storage r builds for the application under a name ("FIREBASE_INAPPMESSAGING"); q wraps it
 * for b2. It keeps the application context and name.
 */
public class a_2 {
    private final Context context;
    private final String name;

    public a_2(Context context, String name, String unused) {
        this.context = context;
        this.name = name;
    }
}
