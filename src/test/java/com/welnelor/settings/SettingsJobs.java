package com.welnelor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.welnelor.R;
import com.welnelor.TestBackend;
import com.welnelor.database.CacheDatabase;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.MainActivity;


import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the settings and connector job tests share: the account tab, waits, and the sync run. */
final class SettingsJobs {
  private SettingsJobs() {}

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Idles the main looper until the condition holds (background tasks run on real threads), at most 90 s (the app's wait loops spin, since SystemClock.sleep does not sleep here, so a loaded machine is slow). */
  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 90000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  /** Signs in, starts the app from its launcher activity and opens the account tab (SettingsFragment). */
  static MainActivity accountTab(String email) throws Exception {
    TestBackend.signIn(app(), email);
    return accountTab();
  }

  /** Starts the app of the signed-in user from its launcher activity and opens the account tab. */
  static MainActivity accountTab() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    while (shadowOf(main).getNextStartedActivity() != null) { } // the first-start dialog is DialogJobTest's
    ((View) main.findViewById(R.id.menu_account).getParent()).performClick();
    idle();
    return main;
  }

  /** Taps a view of the screen and returns the intent it started. */
  static Intent tap(Activity activity, int viewId) {
    activity.findViewById(viewId).performClick();
    idle();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertNotNull("nothing started", started);
    return started;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs one sync as the SyncManager would for the signed-in account. */
  static void sync(String email) throws Exception {
    ContentResolver.setMasterSyncAutomatically(true);
    Constructor<CacheSyncAdapter> constructor = CacheSyncAdapter.class.getDeclaredConstructor(Context.class, boolean.class);
    constructor.setAccessible(true);
    constructor.newInstance(app(), true).onPerformSync(new Account(email, "welnelor.com"), new Bundle(), "com.welnelor.sync.provider", null, new SyncResult());
    idle();
  }

  static int count(String table) {
    try (Cursor cursor = CacheDatabase.getInstance(app()).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
      cursor.moveToFirst();
      return cursor.getInt(0);
    }
  }

  static void assertStarted(Class<?> expected, Intent intent) {
    assertEquals(expected.getName(), intent.getComponent().getClassName());
  }
}
