package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.calls.CallRecord;
import com.welnelor.calls.CallRecordSyncHelper;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.SyncService;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.fragments.CallDetailsFragment;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.AudioPlayerService;


import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StandInServer;
import top.oply.opuslib.OpusTool;

/**
 * What the call, contact and group job tests share: a fresh app state per test, a signed-in
 * user, calls put into the cache by the app's own call-log import path, and a sync run as the
 * SyncManager runs it.
 */
final class CallJobSupport {
  static int users;
  /** The signed-in user's token. */
  static String token;
  static AudioPlayerService player;
  static MainActivity main;
  /** The last call details screen that openFromCallList opened. */
  static ActivityController<CallDetailsActivity> detailsScreen;

  private CallJobSupport() {}

  /**
   * Statics survive between tests in one JVM while Android state is reset: the signed-in socket of
   * MainApplication, the two database singletons and SyncService's adapter would still hold the
   * previous test's application. They are dropped here so that the app makes them anew.
   */
  static Application reset() throws Exception {
    TestBackend.freshApp();
    main = null;
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ContentResolver.setMasterSyncAutomatically(true);
    // Android's part in binding the recording player: the service made and its binder handed over.
    player = Robolectric.buildService(AudioPlayerService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
        new ComponentName(app, AudioPlayerService.class), player.onBind(null));
    return app;
  }

  /**
   * The details screen's playback poll runs on a static Timer until playback completes, also after the
   * screen is gone; a fresh Timer keeps a paused test recording's poll out of later tests.
   */
  static void stopPlaybackPoll() throws Exception {
    ((Timer) TestBackend.setStatic(CallDetailsFragment.class, "playbackTimer", new Timer(true))).cancel();
  }


  static StandInServer server() {
    return TestBackend.get();
  }

  /** A new account with a unique address, signed in on this device. */
  static String signIn(String name) throws Exception {
    String email = name + "." + (++users) + "." + System.nanoTime() + "@example.com";
    token = TestBackend.signIn(RuntimeEnvironment.getApplication(), email);
    CacheSyncAdapter.enablePeriodicSync(RuntimeEnvironment.getApplication());
    return email;
  }

  /** An account on the server that has not signed in on this device; returns its address. */
  static String newUser(String name) {
    String email = name + "." + (++users) + "." + System.nanoTime() + "@example.com";
    server().addUser(email, "Secret123!");
    return email;
  }

  /** Signs the device's user out as AccountActivity does, and another user in on the same device. */
  static void switchTo(String email) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    CacheSyncAdapter.disableSync(app);
    CacheSyncAdapter.clearAllData(app);
    AuthPreferences.clearAll(app);
    reset();
    token = TestBackend.signIn(app, email);
    CacheSyncAdapter.enablePeriodicSync(app);
  }

  /**
   * A call as the call-log import brings it in (CacheSyncAdapter.importCallLog): a CallLog row read into
   * a CallRecord and reported through CallRecordSyncHelper, which caches it and queues "addCall".
   */
  static String addCall(String number, int type, long date, long durationSeconds) {
    MatrixCursor log = new MatrixCursor(new String[] {CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.DATE,
        CallLog.Calls.DURATION, CallLog.Calls.NUMBER});
    log.addRow(new Object[] {date % 100000, type, date, durationSeconds, number});
    log.moveToFirst();
    CallRecord record = new CallRecord();
    record.fillFromLogCursor(log);
    CallRecordSyncHelper.onCallUpdated(record, RuntimeEnvironment.getApplication());
    return record.getClientId();
  }

  /**
   * A call as the sync takes it from the server's "updateCall" transaction (CacheSyncAdapter.processTransaction);
   * the server's call documents carry where the call took place, which the phone's own report does not.
   */
  static String receiveCall(String number, String name, Double latitude, Double longitude) throws Exception {
    String callId = AppUtils.generateClientId();
    long start = System.currentTimeMillis() - 60000;
    JSONObject details = new JSONObject().put("client_id", callId).put("direction", "IN").put("call_origin", number)
        .put("call_destination", "+441632960999").put("call_origin_name", name == null ? JSONObject.NULL : name)
        .put("created_by", new UserPreferences(RuntimeEnvironment.getApplication()).getId()).put("created_at", start)
        .put("disposition", "ANSWERED").put("duration", 30).put("call_start", start).put("tags", new JSONArray())
        .put("location", latitude == null ? "" : latitude + "," + longitude);
    TransactionSyncPayload transaction = new TransactionSyncPayload();
    transaction.callId = callId;
    transaction.type = "call";
    transaction.action = "updateCall";
    transaction.transactionDetails = details.toString();
    CacheSyncAdapter.processTransaction(RuntimeEnvironment.getApplication(), transaction);
    return callId;
  }

  /** A 3 s recording as AudioRecordingService writes it: <device id>_<call client id>.opus in the recording folder. */
  static File record(String callId) {
    Application app = RuntimeEnvironment.getApplication();
    File file = new File(AppUtils.getRecordingDirectory(app), CacheSyncAdapter.getOrCreateDeviceId(app) + "_" + callId + ".opus");
    OpusTool opus = new OpusTool();
    opus.startRecording(file.getPath());
    opus.writeFrame(ByteBuffer.allocate(96000), 96000);
    opus.stopRecording();
    return file;
  }

  /** The main screen's call list (the one main screen, back on top if open): the call's row tapped, the details screen it opens. */
  static CallDetailsActivity openFromCallList(String callId) throws Exception {
    if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
    StickyListHeadersListView list = main.findViewById(R.id.callListView);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    while (shadowOf(main).getNextStartedActivity() != null) { }
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Cursor row = (Cursor) list.getAdapter().getItem(i);
      if (callId.equals(row.getString(row.getColumnIndex("client_id")))) list.getAdapter().getView(i, null, list.getWrappedList()).performClick();
    }
    Intent details = shadowOf(main).getNextStartedActivity();
    assertEquals(callId, details.getStringExtra("call_client_id"));
    return (detailsScreen = Robolectric.buildActivity(CallDetailsActivity.class, details)).setup().get();
  }

  /** One sync run, as the SyncManager runs it: SyncService's adapter, onPerformSync. */
  static void sync() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildService(SyncService.class).create();
    Field field = SyncService.class.getDeclaredField("syncAdapter");
    field.setAccessible(true);
    CacheSyncAdapter adapter = (CacheSyncAdapter) field.get(null);
    Account account = new Account(new UserPreferences(app).getUsername(), "welnelor.com");
    adapter.onPerformSync(account, new Bundle(), "com.welnelor.sync.provider", null, new SyncResult());
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds (at most 30 s). */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      Thread.sleep(50);
    }
  }
}
