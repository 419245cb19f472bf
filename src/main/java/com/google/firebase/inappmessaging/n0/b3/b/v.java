/*
 * Keeps one subscriber's emitter; each call of a pushes the same fixed string, so downstream sees
 * one item per callback and never a completion or error from here.
 */
package com.google.firebase.inappmessaging.n0.b3.b;

import io.reactivex.FlowableEmitter;

// Emits "ON_FOREGROUND" to the subscriber when called back.
final class v implements com.google.firebase.inappmessaging.n0.h0.a_2 {
  private final FlowableEmitter a;

  private v(FlowableEmitter subscriber) {
    this.a = subscriber;
  }

  public static com.google.firebase.inappmessaging.n0.h0.a_2 a(FlowableEmitter subscriber) {
    return new v(subscriber);
  }

  @Override
  public void a() {
    a.onNext("ON_FOREGROUND");
  }
}
