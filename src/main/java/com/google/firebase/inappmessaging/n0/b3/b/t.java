/*
 * Dagger factory for the storage object: each get takes the Application from its provider and has
 * r build a new storage named "FIREBASE_INAPPMESSAGING" for it.
 */
package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class t implements Factory<c.b.a.a.b.a_2> {
  private final r a;

  private final Provider<Application> b;

  public t(r module, Provider<Application> applicationProvider) {

    this.a = module;

    this.b = applicationProvider;
  }

  public static Factory<c.b.a.a.b.a_2> a(
      r module, Provider<Application> applicationProvider) {
    return new t(module, applicationProvider);
  }

  @Override
  public c.b.a.a.b.a_2 get() {
    c.b.a.a.b.a_2 result = a.a(b.get());

    // A null from the module becomes a NullPointerException here instead of a null result.
    Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }
}
