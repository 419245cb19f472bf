package com.welnelor.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelor.TestBackend;
import com.welnelor.account.UserPreferences;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Shared steps of the main-screen job tests: a signed-in user, cache rows put in as the sync does, waiting. */
final class MainScreenFixture {
  static final long HOUR = 3600_000L;

  private MainScreenFixture() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * A fresh cache and outbox for this test (the app keeps both helpers in statics, which would otherwise
   * point at the previous test's files), then a signed-in user. Returns the user's id.
   */
  static String signIn(String email) throws Exception {
    TestBackend.freshApp();
    TestBackend.signIn(app(), email);
    return new UserPreferences(app()).getId();
  }

  /** A transaction handled as the sync's inbox does (CacheSyncAdapter.processTransaction). */
  static Long apply(String type, String action, String callId, JSONObject details) {
    TransactionSyncPayload payload = new TransactionSyncPayload();
    payload.type = type;
    payload.action = action;
    payload.callId = callId;
    payload.transactionDetails = details.toString();
    return CacheSyncAdapter.processTransaction(app(), payload);
  }

  /** A call as the server sends it (CallDoc, "addCall"); name may be null for an unknown caller. */
  static void call(String clientId, String name, String number, String direction, String disposition, long date)
      throws Exception {
    boolean in = direction.equals("IN");
    JSONObject details = new JSONObject()
        .put("client_id", clientId).put("direction", direction)
        .put("call_origin", in ? number : "+15550000000").put("call_destination", in ? "+15550000000" : number)
        .put(in ? "call_origin_name" : "call_destination_name", name == null ? JSONObject.NULL : name)
        .put("created_by", new UserPreferences(app()).getId()).put("created_at", date)
        .put("disposition", disposition).put("duration", 60).put("location", "").put("call_start", date)
        .put("tags", new JSONArray()).put("date", date).put("number", number);
    apply("call", "addCall", clientId, details);
  }

  /** A group (name "" for a one-person group) with the given member usernames. */
  static void group(String clientId, String name, String... usernames) throws Exception {
    JSONArray users = new JSONArray();
    for (String username : usernames) {
      users.put(new JSONObject().put("id", "id-" + username).put("username", username).put("name", username));
    }
    apply("group", "createGroup", null, new JSONObject().put("group", new JSONObject()
        .put("client_id", clientId).put("name", name).put("created_by", new UserPreferences(app()).getId())
        .put("users", users)));
  }

  static void shareCall(String callClientId, String groupClientId) throws Exception {
    apply("group", "setCallGroup", callClientId,
        new JSONObject().put("group", new JSONObject().put("client_id", groupClientId)));
  }

  static void tag(String callClientId, String text) throws Exception {
    apply("tag", "setCallTags", callClientId, new JSONObject()
        .put("tags", new JSONArray().put(new JSONObject().put("text", text).put("color", "gold1"))));
  }

  /** Idles the main looper until the condition holds (background tasks and timers run meanwhile), at most 30 s. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting");
      }
      Thread.sleep(50);
    }
  }

  /** Idles for a while so that debounce timers and their tasks have run. */
  static void settle(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The signed-in main screen, with the start-up dialog intents it sends cleared. */
  static MainActivity main() throws InterruptedException {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(300);
    clearStarted(main);
    return main;
  }

  /** Taps the bottom-bar tab that holds the given icon. */
  static void tab(Activity activity, int iconId) {
    View view = activity.findViewById(iconId);
    while (!view.isClickable()) {
      view = (View) view.getParent();
    }
    view.performClick();
  }

  static void clearStarted(Activity activity) {
    while (shadowOf(activity).getNextStartedActivity() != null) {
      // drop
    }
  }

  static Intent nextStarted(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Count of list rows, 0 when the list has no adapter yet. */
  static int rows(ListView list) {
    ListAdapter adapter = list == null ? null : list.getAdapter();
    return adapter == null ? 0 : adapter.getCount();
  }

  /** Client ids of the calls a call list shows, in order. */
  static List<String> callIds(StickyListHeadersListView list) {
    List<String> ids = new ArrayList<>();
    for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      Cursor c = (Cursor) list.getAdapter().getItem(i);
      ids.add(c.getString(c.getColumnIndex("client_id")));
    }
    return ids;
  }

  /** The bound view of row i, laid out so its listeners are set. */
  static View row(ListView list, int i) {
    return list.getAdapter().getView(i, null, list);
  }
}
