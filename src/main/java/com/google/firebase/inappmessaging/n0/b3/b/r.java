package com.google.firebase.inappmessaging.n0.b3.b;

import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inappmessaging.n0.b2;

public class r {
  private final c.b.d.b_2 a;

  public r(c.b.d.b_2 settings) {
    this.a = settings;
  }

  public c.b.a.a.b.a_2 a(Application application) {
    return new c.b.a.a.b.a_2(application, "FIREBASE_INAPPMESSAGING", null);
  }

  public b2 a(
      c.b.a.a.b.a_2 storage,
      com.google.firebase.analytics.a.a_2 analytics,
      FirebaseInstanceId firebaseInstanceId,
      com.google.firebase.inappmessaging.n0.c3.a_2 transportManager,
      com.google.firebase.inappmessaging.n0.p protoMarshallerClient) {
    return new b2(
        q.a(storage),
        analytics,
        a,
        firebaseInstanceId,
        transportManager,
        protoMarshallerClient);
  }
}
