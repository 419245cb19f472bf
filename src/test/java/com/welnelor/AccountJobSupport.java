package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welnelor.database.CacheDatabase;
import com.welnelor.database.TransactionLogHelper;


import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/**
 * What the account job tests share: the server, waiting on the app's background work, the next screen. Each test
 * class runs with @GraphicsMode(NATIVE) as StartTest does: Robolectric gives each graphics mode its own sandbox, with
 * its own TestBackend, and only one of them can hold the server's port.
 */
public abstract class AccountJobSupport {
  protected StandInServer server;
  protected Application app;

  /**
   * MainApplication keeps its signed-in socket in a static field, built with the preferences of the test that made
   * it, and CacheDatabase and TransactionLogHelper keep the databases of that test's application: drop them so that
   * this test's application makes its own.
   */
  @Before
  public void freshStatics() throws Exception {
    server = TestBackend.get();
    app = RuntimeEnvironment.getApplication();
    TestBackend.freshApp();
  }

  protected static String newEmail(String job) {
    return job + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
  }

  /** Runs posted main-thread work until the condition holds (real background threads keep running), ~30 s at most. */
  protected static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The next activity the app starts, waited for. */
  protected Intent nextStarted(Class<? extends Activity> expected) {
    Intent[] next = new Intent[1];
    waitFor("a started " + expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(expected.getName(), next[0].getComponent().getClassName());
    return next[0];
  }

  /** Skips started activities of other kinds until one of this class. */
  protected Intent started(Class<? extends Activity> expected) {
    Intent[] next = new Intent[1];
    waitFor("a started " + expected.getSimpleName(), () -> {
      Intent i;
      while ((i = shadowOf(app).getNextStartedActivity()) != null) {
        if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) {
          next[0] = i;
          return true;
        }
      }
      return false;
    });
    return next[0];
  }

  protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  protected static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  protected static void type(Activity activity, int id, String value) {
    ((TextView) activity.findViewById(id)).setText(value);
  }

  protected static void click(Activity activity, int id) {
    View view = activity.findViewById(id);
    view.performClick();
  }
}
