/*
 * Nothing is emitted during subscribe itself; the subscriber's emitter, wrapped in a v, gets items
 * only when the handler later calls that wrapper, and each new subscription hands the handler one
 * more wrapper.
 */
package com.google.firebase.inappmessaging.n0.b3.b;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

// Registers a foreground callback for the given subscriber on the lifecycle handler.
final class u implements FlowableOnSubscribe {
  private final com.google.firebase.inappmessaging.n0.h0 a;

  private u(com.google.firebase.inappmessaging.n0.h0 lifecycleHandler) {
    this.a = lifecycleHandler;
  }

  public static FlowableOnSubscribe a(com.google.firebase.inappmessaging.n0.h0 lifecycleHandler) {
    return new u(lifecycleHandler);
  }

  @Override
  public void subscribe(FlowableEmitter subscriber) {
    a.a(v.a(subscriber));
  }
}
