package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

public class w {

  public f.d.w.a_2<String> a(
      Application application, com.google.firebase.inappmessaging.n0.h0 lifecycleHandler) {
    // Registered on the Application, so the handler receives lifecycle callbacks from every
    // activity in the process.
    application.registerActivityLifecycleCallbacks(lifecycleHandler);
    f.d.w.a_2<String> foregroundFlowable =
        f.d.f_2.a(
                u.a(lifecycleHandler),
                f.d.a_2.BUFFER)
            .b();
    foregroundFlowable.f();
    return foregroundFlowable;
  }
}
