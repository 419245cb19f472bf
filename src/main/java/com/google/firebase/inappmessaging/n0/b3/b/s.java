/*
 * Dagger factory for b2: each get call takes one value from each of five providers and passes
 * them, in the order storage, analytics, instance ID, transport manager and proto marshaller
 * client, to r's five-argument a, which wraps the storage with q.a and adds the settings that r
 * holds. The providers are asked again on every get, so whether callers share one b2 depends on
 * how this factory is wrapped, not on this class.
 */
package com.google.firebase.inappmessaging.n0.b3.b;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inappmessaging.n0.b2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class s implements Factory<b2> {
  private final r a;

  private final Provider<c.b.a.a.b.a_2> b;

  private final Provider<com.google.firebase.analytics.a.a_2> c;

  private final Provider<FirebaseInstanceId> d_4;

  private final Provider<com.google.firebase.inappmessaging.n0.c3.a_2> e;

  private final Provider<com.google.firebase.inappmessaging.n0.p> f;

  public s(
      r module,
      Provider<c.b.a.a.b.a_2> storageProvider,
      Provider<com.google.firebase.analytics.a.a_2> analyticsProvider,
      Provider<FirebaseInstanceId> instanceIdProvider,
      Provider<com.google.firebase.inappmessaging.n0.c3.a_2> dataProvider,
      Provider<com.google.firebase.inappmessaging.n0.p> profileProvider) {

    this.a = module;

    this.b = storageProvider;

    this.c = analyticsProvider;

    this.d_4 = instanceIdProvider;

    this.e = dataProvider;

    this.f = profileProvider;
  }

  /**
   * Only forwards to the constructor, so both take the same six arguments in the same order.
   */
  public static Factory<b2> a(
      r module,
      Provider<c.b.a.a.b.a_2> storageProvider,
      Provider<com.google.firebase.analytics.a.a_2> analyticsProvider,
      Provider<FirebaseInstanceId> instanceIdProvider,
      Provider<com.google.firebase.inappmessaging.n0.c3.a_2> dataProvider,
      Provider<com.google.firebase.inappmessaging.n0.p> profileProvider) {
    return new s(
        module, storageProvider, analyticsProvider, instanceIdProvider, dataProvider, profileProvider);
  }

  @Override
  public b2 get() {
    b2 result = a.a(b.get(), c.get(), d_4.get(), e.get(), f.get());

    // Throws a NullPointerException with this text if the module returns null, so get never
    // returns null.
    Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }
}
