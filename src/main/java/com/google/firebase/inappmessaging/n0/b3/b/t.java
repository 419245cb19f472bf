package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

/**
 * Factory for the storage object. Each get() goes through r.a with the current Application, which
 * builds a new instance named "FIREBASE_INAPPMESSAGING" every time.
 */
public final class t implements d.b.c_2<c.b.a.a.b.a_2> {
  private final r a;

  private final g.a.a_2<Application> b;

  public t(r module, g.a.a_2<Application> applicationProvider) {

    this.a = module;

    this.b = applicationProvider;
  }

  public static d.b.c_2<c.b.a.a.b.a_2> a(
      r module, g.a.a_2<Application> applicationProvider) {
    return new t(module, applicationProvider);
  }

  @Override
  public c.b.a.a.b.a_2 get() {
    c.b.a.a.b.a_2 result = a.a(b.get());

    d.b.e_2.a(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }
}
