package com.google.firebase.inappmessaging.n0.b3.b;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inappmessaging.n0.b2;

/**
 * Factory for b2 that defers to module r. Each get() pulls one value from every provider and
 * builds a new b2 through r, so nothing is cached here.
 */
public final class s implements d.b.c_2<b2> {
  private final r a;

  private final g.a.a_2<c.b.a.a.b.a_2> b;

  private final g.a.a_2<com.google.firebase.analytics.a.a_2> c;

  private final g.a.a_2<FirebaseInstanceId> d_4;

  private final g.a.a_2<com.google.firebase.inappmessaging.n0.c3.a_2> e;

  private final g.a.a_2<com.google.firebase.inappmessaging.n0.p> f;

  public s(
      r module,
      g.a.a_2<c.b.a.a.b.a_2> storageProvider,
      g.a.a_2<com.google.firebase.analytics.a.a_2> analyticsProvider,
      g.a.a_2<FirebaseInstanceId> instanceIdProvider,
      g.a.a_2<com.google.firebase.inappmessaging.n0.c3.a_2> dataProvider,
      g.a.a_2<com.google.firebase.inappmessaging.n0.p> profileProvider) {

    this.a = module;

    this.b = storageProvider;

    this.c = analyticsProvider;

    this.d_4 = instanceIdProvider;

    this.e = dataProvider;

    this.f = profileProvider;
  }

  /**
   * Equivalent to the constructor. It resolves no provider, so no dependency is built until get()
   * runs.
   */
  public static d.b.c_2<b2> a(
      r module,
      g.a.a_2<c.b.a.a.b.a_2> storageProvider,
      g.a.a_2<com.google.firebase.analytics.a.a_2> analyticsProvider,
      g.a.a_2<FirebaseInstanceId> instanceIdProvider,
      g.a.a_2<com.google.firebase.inappmessaging.n0.c3.a_2> dataProvider,
      g.a.a_2<com.google.firebase.inappmessaging.n0.p> profileProvider) {
    return new s(
        module, storageProvider, analyticsProvider, instanceIdProvider, dataProvider, profileProvider);
  }

  /**
   * Provider values are read on every call, in the order r.a takes them.
   */
  @Override
  public b2 get() {
    b2 result = a.a(b.get(), c.get(), d_4.get(), e.get(), f.get());

    d.b.e_2.a(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }
}
