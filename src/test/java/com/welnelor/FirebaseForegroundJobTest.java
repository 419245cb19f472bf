package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inappmessaging.n0.b2;
import com.google.firebase.inappmessaging.n0.b3.b.r;
import com.google.firebase.inappmessaging.n0.b3.b.s;
import com.google.firebase.inappmessaging.n0.b3.b.t;
import com.google.firebase.inappmessaging.n0.b3.b.w;
import com.google.firebase.inappmessaging.n0.b3.b.x;
import com.google.firebase.inappmessaging.n0.h0;

import io.reactivex.flowables.ConnectableFlowable;
import io.reactivex.subscribers.TestSubscriber;

import java.lang.reflect.Field;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The 7 Firebase in-app messaging files. Nothing in the app calls them; this does their caller's part (the
 * component that wires the factories) as one short example.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirebaseForegroundJobTest {

  @Test
  public void theFactoriesBuildTheStorageAndClientAndTheStreamEmitsOnEachForeground() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Provider<Application> application = () -> app;
    r module = new r(new c.b.d.b_2());

    c.b.a.a.b.a_2 storage = t.a(module, application).get();
    Field name = c.b.a.a.b.a_2.class.getDeclaredField("name");
    name.setAccessible(true);
    assertEquals("FIREBASE_INAPPMESSAGING", name.get(storage));
    assertNotSame(storage, t.a(module, application).get());
    b2 client = s.a(module, () -> storage, com.google.firebase.analytics.a.a_2::new, FirebaseInstanceId::new,
        com.google.firebase.inappmessaging.n0.c3.a_2::new, com.google.firebase.inappmessaging.n0.p::new).get();
    assertNotSame(client, s.a(module, () -> storage, com.google.firebase.analytics.a.a_2::new, FirebaseInstanceId::new,
        com.google.firebase.inappmessaging.n0.c3.a_2::new, com.google.firebase.inappmessaging.n0.p::new).get());

    h0 lifecycle = new h0();
    ConnectableFlowable<String> foreground = x.a(new w(), application, () -> lifecycle).get();
    TestSubscriber<String> seen = foreground.test();
    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    screen.pause().stop();
    screen.start().resume();
    seen.assertValues("ON_FOREGROUND", "ON_FOREGROUND");
  }
}
