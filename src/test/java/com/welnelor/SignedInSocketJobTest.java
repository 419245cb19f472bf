package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;

import com.welnelor.account.NotificationPreferences;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.MainActivity;

import io.socket.client.Socket;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPendingIntent;

/** The signed-in socket on "/private", as the app opens it and as the server pushes to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignedInSocketJobTest {

  @Before
  public void setUp() throws Exception {
    TestBackend.freshApp();
    ContentResolver.setMasterSyncAutomatically(true);
  }

  @After
  public void tearDown() throws Exception {
    TestBackend.freshApp();
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 20_000;
    while (!condition.call()) {
      assertTrue(what, System.currentTimeMillis() < deadline);
      Thread.sleep(50);
    }
  }

  static int syncRequests(Application app, String email) {
    return ShadowContentResolver.getStatus(new Account(email, "welnelor.com"), "com.welnelor.sync.provider", true).syncRequests;
  }

  @Test
  public void pushesToTheSignedInSocketSyncAndAFlagReminderOpensItsCall() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = SyncJobTest.newId("ann") + "@example.com", c = SyncJobTest.newId("c");
    String token = TestBackend.signIn(app, a);
    try (SyncJobTest.Device otherPhone = new SyncJobTest.Device(token)) {
      otherPhone.send("Call", "updateCall", c, SyncJobTest.callReport(c, "+15550009", "IN", System.currentTimeMillis(), a).put("cached_name", "Dora Dealer"));
    }
    SyncJobTest.sync();
    // The app's socket authenticates with its token when it connects: the server then reaches it.
    ((MainApplication) app).getSocket();
    waitFor("server reaches the socket", () -> TestBackend.get().pushUpdate(a) == 1);
    waitFor("update asks for a sync", () -> syncRequests(app, a) > 0);
    int before = syncRequests(app, a);
    assertEquals(1, TestBackend.get().pushUserInfoUpdate(a));
    waitFor("userInfoUpdate asks for a sync", () -> syncRequests(app, a) > before);

    assertEquals(1, TestBackend.get().pushFlagReminder(a, c));
    NotificationManager shade = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    waitFor("reminder shown", () -> shadowOf(shade).getAllNotifications().size() == 1);
    Notification reminder = shadowOf(shade).getAllNotifications().get(0);
    assertTrue(reminder.extras.getString(Notification.EXTRA_TITLE).startsWith("Call flag reminder at "));
    assertEquals("Dora Dealer", reminder.extras.getString(Notification.EXTRA_TEXT));
    // Reminders are shown only while the user's reminder setting is 1 or 3.
    new NotificationPreferences(app).setCallFlagReminder(2);
    assertEquals(1, TestBackend.get().pushFlagReminder(a, c));
    Thread.sleep(500);
    assertEquals(1, shadowOf(shade).getAllNotifications().size());
    // Tapping it opens the call's details.
    ShadowPendingIntent tap = shadowOf(reminder.contentIntent);
    Intent link = tap.getSavedIntents()[tap.getSavedIntents().length - 1];
    MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
    Intent next;
    while ((next = shadowOf(main).getNextStartedActivity()) != null && !CallDetailsActivity.class.getName().equals(next.getComponent().getClassName())) { }
    assertEquals(c, next.getStringExtra("call_client_id"));
  }

  @Test
  public void aTokenTheServerRefusesIsAnsweredUnauthorizedAndTheSocketDisconnects() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = SyncJobTest.newId("ann") + "@example.com";
    TestBackend.get().addUser(a, "Secret123!");
    LoginActivity.storeLogin(app, new JSONObject().put("token", "revoked-token").put("user", new JSONObject(TestBackend.get().user(a))));
    Socket socket = ((MainApplication) app).getSocket();
    java.util.concurrent.atomic.AtomicBoolean refused = new java.util.concurrent.atomic.AtomicBoolean();
    socket.on("unauthorized", args -> refused.set(true));
    waitFor("the server refuses the token", refused::get);
    waitFor("disconnected after unauthorized", () -> !socket.connected());
    Thread.sleep(500);
    assertFalse(socket.connected());
    assertEquals(0, TestBackend.get().pushUpdate(a));
  }
}
