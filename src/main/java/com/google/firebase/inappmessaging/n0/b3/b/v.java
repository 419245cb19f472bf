package com.google.firebase.inappmessaging.n0.b3.b;

// Emits "ON_FOREGROUND" to the subscriber when called back.
final class v implements com.google.firebase.inappmessaging.n0.h0.a_2 {
  private final f.d.g_2 a;

  private v(f.d.g_2 subscriber) {
    this.a = subscriber;
  }

  public static com.google.firebase.inappmessaging.n0.h0.a_2 a(f.d.g_2 subscriber) {
    return new v(subscriber);
  }

  @Override
  public void a() {
    // Every callback emits the same constant, so emissions carry no detail about the event itself.
    a.b("ON_FOREGROUND");
  }
}
