/*
 * Makes a hot stream of foreground events: the handler is registered for the Application's
 * activity lifecycle callbacks, wrapped by u in a buffering Flowable, then published and connected
 * before return.
 */
package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.flowables.ConnectableFlowable;

public class w {

  public ConnectableFlowable<String> a(
      Application application, com.google.firebase.inappmessaging.n0.h0 lifecycleHandler) {
    application.registerActivityLifecycleCallbacks(lifecycleHandler);
    ConnectableFlowable<String> foregroundFlowable =
        Flowable.create(
                u.a(lifecycleHandler),
                BackpressureStrategy.BUFFER)
            .publish();
    // Connecting now subscribes u at once, so the handler holds its callback before any observer
    // arrives.
    foregroundFlowable.connect();
    return foregroundFlowable;
  }
}
