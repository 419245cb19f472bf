package com.google.firebase.inappmessaging.n0;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Firebase in-app messaging type that is not served, named by the obfuscated files
 * in com/google/firebase/inappmessaging/n0/b3/b under its own obfuscated name (the real one is
 * unknown):
 * the lifecycle handler registered on the Application. It counts started activities and calls
 * every listener added through a() each time the count rises from none, that is when the app
 * comes to the foreground.
 */
public class h0 implements Application.ActivityLifecycleCallbacks {

    public interface a_2 {
        void a();
    }

    private final List<a_2> listeners = new CopyOnWriteArrayList<>();
    private int started;

    public void a(a_2 listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            for (a_2 listener : listeners) {
                listener.a();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
