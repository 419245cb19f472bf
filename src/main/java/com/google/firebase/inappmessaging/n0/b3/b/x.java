package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

/**
 * Factory for the foreground string stream. Every get() runs w.a again, which registers the
 * handler with the application once more. Repeated calls therefore add repeated registrations of
 * the same handler.
 */
public final class x implements d.b.c_2<f.d.w.a_2<String>> {
  private final w a;

  private final g.a.a_2<Application> b;

  private final g.a.a_2<com.google.firebase.inappmessaging.n0.h0> c;

  public x(
      w module,
      g.a.a_2<Application> applicationProvider,
      g.a.a_2<com.google.firebase.inappmessaging.n0.h0> handlerProvider) {

    this.a = module;

    this.b = applicationProvider;

    this.c = handlerProvider;
  }

  public static d.b.c_2<f.d.w.a_2<String>> a(
      w module,
      g.a.a_2<Application> applicationProvider,
      g.a.a_2<com.google.firebase.inappmessaging.n0.h0> handlerProvider) {
    return new x(module, applicationProvider, handlerProvider);
  }

  @Override
  public f.d.w.a_2<String> get() {
    f.d.w.a_2<String> result =
        a.a(b.get(), c.get());

    d.b.e_2.a(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }
}
