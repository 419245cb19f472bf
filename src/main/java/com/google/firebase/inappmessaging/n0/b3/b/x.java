/*
 * Dagger factory for the foreground stream: get fetches the Application and handler from its
 * providers and lets w register the handler and connect a new published Flowable. Every get call
 * repeats that registration and creates another connected stream, so one shared stream needs this
 * factory to be invoked only once, for example behind a scoped provider.
 */
package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import io.reactivex.flowables.ConnectableFlowable;
import javax.inject.Provider;

public final class x implements Factory<ConnectableFlowable<String>> {
  private final w a;

  private final Provider<Application> b;

  private final Provider<com.google.firebase.inappmessaging.n0.h0> c;

  public x(
      w module,
      Provider<Application> applicationProvider,
      Provider<com.google.firebase.inappmessaging.n0.h0> handlerProvider) {

    this.a = module;

    this.b = applicationProvider;

    this.c = handlerProvider;
  }

  public static Factory<ConnectableFlowable<String>> a(
      w module,
      Provider<Application> applicationProvider,
      Provider<com.google.firebase.inappmessaging.n0.h0> handlerProvider) {
    return new x(module, applicationProvider, handlerProvider);
  }

  @Override
  public ConnectableFlowable<String> get() {
    ConnectableFlowable<String> result =
        a.a(b.get(), c.get());

    Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
    return result;
  }
}
