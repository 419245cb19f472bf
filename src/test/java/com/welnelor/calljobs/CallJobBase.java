package com.welnelor.calljobs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;

import com.welnelor.MainApplication;
import com.welnelor.TestBackend;
import com.welnelor.account.AuthPreferences;
import com.welnelor.calls.CallRecord;
import com.welnelor.calls.CallRecordSyncHelper;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.SyncPreferences;

import com.welnelor.R;
import com.welnelor.sync.transaction.TransactionRecord;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.MainActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import io.socket.client.Socket;
import org.robolectric.Robolectric;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * What the call jobs' tests share: a fresh app per test (the app's static socket and database helpers belong to an
 * earlier test's application, so they are reset here by reflection), signing a user in, a call from the call log put
 * in the cache and outbox the way the app does (CallRecordSyncHelper.onCallAdded), a sync run as the SyncManager runs
 * it, and a second user on this device after a sign-out as SignOutDialog does it.
 */
public abstract class CallJobBase {
  protected Context app;
  /** The main screen the last openFromCallList went through (still open under the details, as on a phone). */
  protected MainActivity main;

  @Before
  public void freshApp() throws Exception {
    TestBackend.freshApp();
    TestBackend.get();
    ContentResolver.setMasterSyncAutomatically(true);
    app = RuntimeEnvironment.getApplication();
  }


  /** A unique address for this test's user. */
  protected static String email(String who) {
    return who + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
  }

  protected String signIn(String email) throws Exception {
    return TestBackend.signIn(app, email);
  }

  /** Signs the current user out as SignOutDialog does, then signs the other one in on this device. */
  protected void switchUser(String email) throws Exception {
    CacheSyncAdapter.disableSync(app);
    CacheSyncAdapter.clearAllData(app);
    AuthPreferences.clearAll(app);
    Socket socket = ((MainApplication) app).getSocket();
    if (socket != null) socket.disconnect();
    new SyncPreferences(app).clearSyncState();
    signIn(email);
  }

  /** One sync run as the SyncManager starts it. */
  protected void sync() throws Exception {
    Constructor<CacheSyncAdapter> c = CacheSyncAdapter.class.getDeclaredConstructor(Context.class, boolean.class);
    c.setAccessible(true);
    CacheSyncAdapter adapter = c.newInstance(app, true);
    adapter.onPerformSync(new Account(new AuthPreferences(app).getLastUsername(), "welnelor.com"), new Bundle(),
        "com.welnelor.sync.provider", null, new SyncResult());
    idle();
  }

  /** A finished call from the phone's call log, reported as the app reports it; returns its client id. */
  protected String addCall(String number, int type, long date, long seconds) {
    MatrixCursor log = new MatrixCursor(new String[] {CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.DATE,
        CallLog.Calls.DURATION, CallLog.Calls.NUMBER});
    log.addRow(new Object[] {date / 1000, type, date, seconds, number});
    log.moveToFirst();
    CallRecord record = new CallRecord();
    record.fillFromLogCursor(log);
    CallRecordSyncHelper.onCallAdded(record, app);
    return record.getClientId();
  }

  /** Opens the main screen's call list and taps the row at this position, as a user opens a call's details. */
  protected CallDetailsActivity openFromCallList(int position) throws Exception {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    StickyListHeadersListView list = main.findViewById(R.id.callListView);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
    while (shadowOf(main).getNextStartedActivity() != null) { } // its own starts, such as the first-run promotion
    list.getAdapter().getView(position, null, list.getWrappedList()).performClick();
    Intent details = shadowOf(main).getNextStartedActivity();
    while (details != null && !CallDetailsActivity.class.getName().equals(details.getComponent().getClassName()))
      details = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(CallDetailsActivity.class, details).setup().get();
  }

  /** The activity the screen started last (skipping none), launched as Android would. */
  protected static <T extends Activity> T next(Activity from, Class<T> cls) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) throw new AssertionError("Started: " + intent);
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog fragment shown under this tag. */
  protected static void press(AppCompatActivity activity, String tag, int which) {
    idle();
    DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    if (f == null) throw new AssertionError("No dialog " + tag);
    Dialog d = f.getDialog();
    Button b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
    b.performClick();
    idle();
  }

  /** The outbox's pending transactions as "type/action" strings. */
  protected List<String> outbox() {
    List<String> out = new ArrayList<>();
    for (TransactionRecord r : TransactionLogHelper.getInstance(app).getPendingTransactions()) out.add(r.type + "/" + r.action);
    return out;
  }

  /** Shares the call with a new group of the signed-in user and these members, as EditGroupActivity does. */
  protected void shareWithNewGroup(String call, String name, String... members) {
    java.util.Map<String, String> users = new java.util.LinkedHashMap<>();
    users.put(new com.welnelor.account.UserPreferences(app).getUsername(), "");
    for (String m : members) users.put(m, m);
    new com.welnelor.database.repositories.GroupRepository(app).createGroupAndAssign(call, name, users);
  }

  /** Picks a row of the list dialog shown under this tag. */
  protected static void pick(AppCompatActivity activity, String tag, int position) {
    idle();
    android.widget.ListView list = ((android.support.v7.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(tag)).getDialog()).getListView();
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    idle();
  }

  /** Rows of a cache query as "col=value" strings of the given columns. */
  protected static List<String> rows(Cursor c, String... columns) {
    List<String> out = new ArrayList<>();
    c.moveToPosition(-1);
    while (c.moveToNext()) {
      StringBuilder b = new StringBuilder();
      for (String col : columns) b.append(b.length() == 0 ? "" : " ").append(col).append('=').append(c.getString(c.getColumnIndexOrThrow(col)));
      out.add(b.toString());
    }
    c.close();
    return out;
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds (AsyncTasks run on real threads), at most 30 s. */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      idle();
      if (Boolean.TRUE.equals(condition.call())) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      Thread.sleep(50);
    }
  }
}
