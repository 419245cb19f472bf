package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.welnelor.account.AppPreferences;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.providers.CallsProvider;
import com.welnelor.account.UserPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.welnelor.database.CacheDatabase;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.sync.SyncService;
import com.welnelor.sync.payload.TransactionSyncPayload;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/** The sync run, as the SyncManager starts it (startSync on SyncService's binder), against the stand-in server. */
// NATIVE graphics as StartTest has, so that both run in one Robolectric sandbox and share TestBackend's one server.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobTest {

  /**
   * The sync as the SyncManager runs it: it binds SyncService and calls startSync on the adapter's binder, which runs
   * onPerformSync on the adapter's own sync thread and reports the result back.
   */
  public static SyncResult sync() throws Exception {
    return sync(new Account(new UserPreferences(RuntimeEnvironment.getApplication()).getUsername(), "welnelor.com"));
  }

  static SyncResult sync(Account account) throws Exception {
    SyncService service = Robolectric.buildService(SyncService.class).create().get();
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
    CountDownLatch finished = new CountDownLatch(1);
    AtomicReference<SyncResult> result = new AtomicReference<>();
    ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the caller is the system's SyncManager
    adapter.startSync(new ISyncContext.Stub() {
      @Override
      public void sendHeartbeat() {}

      @Override
      public void onFinished(SyncResult syncResult) {
        result.set(syncResult);
        finished.countDown();
      }
    }, "com.welnelor.sync.provider", account, new Bundle());
    ShadowBinder.reset();
    assertTrue("sync finished", finished.await(120, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse("sync reached its content provider", result.get().databaseError);
    return result.get();
  }

  /** Rows of a query on the app's cache database, each row's columns joined by "|". */
  public static String rows(String sql, String... args) {
    Application app = RuntimeEnvironment.getApplication();
    StringBuilder out = new StringBuilder();
    try (Cursor c = CacheDatabase.getInstance(app).getReadableDatabase().rawQuery(sql, args)) {
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
        out.append('\n');
      }
    }
    return out.toString();
  }

  /** Another device (another phone of a user, or another user's phone) speaking the app's protocol on "/private". */
  public static final class Device implements AutoCloseable {
    final Socket socket;
    final String id = UUID.randomUUID().toString();
    long seq;

    public Device(String token) throws Exception {
      JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8"));
      IO.Options options = new IO.Options();
      options.forceNew = true;
      // Another phone: a connection pool of its own, not the one this process's app sockets share
      okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
      options.callFactory = client;
      options.webSocketFactory = client;
      socket = IO.socket("http://127.0.0.1:" + config.getJSONObject("socketio").getString("port") + "/private", options);
      CountDownLatch authenticated = new CountDownLatch(1);
      java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
      for (String event : new String[]{Socket.EVENT_CONNECT, Socket.EVENT_CONNECT_ERROR, Socket.EVENT_DISCONNECT, Socket.EVENT_ERROR, "unauthorized"})
        socket.on(event, a -> events.add(event + (a.length > 0 ? " " + a[0] : "")));
      socket.on("authenticated", a -> authenticated.countDown());
      socket.on(Socket.EVENT_CONNECT, a -> {
        try {
          socket.emit("authenticate", new JSONObject().put("token", token));
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      socket.connect();
      assertTrue("device authenticated; events: " + events, authenticated.await(20, TimeUnit.SECONDS));
    }

    public JSONObject emit(String event, JSONObject data) throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      AtomicReference<Object> reply = new AtomicReference<>();
      socket.emit(event, data, (io.socket.client.Ack) args -> {
        reply.set(args[0]);
        done.countDown();
      });
      assertTrue(event + " answered", done.await(20, TimeUnit.SECONDS));
      return (JSONObject) reply.get();
    }

    /** Sends one transaction as the app's outbox does. */
    public JSONObject send(String type, String action, String callId, JSONObject details) throws Exception {
      JSONObject tx = new JSONObject().put("id", ++seq).put("type", type).put("action", action).put("device_id", id)
          .put("transaction_details", details.toString());
      if (callId != null) tx.put("call_id", callId);
      return emit("addTransaction", tx);
    }

    /** The transactions this device has not seen, from position 0. */
    public JSONArray inbox() throws Exception {
      return emit("getTransactionsSince", new JSONObject().put("device_id", id).put("server_transaction_id", 0).put("version", "5"))
          .getJSONArray("transactions");
    }

    @Override
    public void close() {
      socket.close();
    }
  }

  static JSONObject callReport(String clientId, String number, String direction, long date, String owner) throws Exception {
    return new JSONObject().put("client_id", clientId).put("number", number).put("direction", direction)
        .put("disposition", "ANSWERED").put("duration", 65).put("date", date).put("created_by", owner);
  }

  @Before
  public void setUp() throws Exception {
    TestBackend.freshApp();
    // As Android 14 does for an app that targets it: a receiver must say whether other apps may reach it.
    System.setProperty("robolectric.validateReceiverExportFlags", "true");
    ContentResolver.setMasterSyncAutomatically(true);
    if (Boolean.getBoolean("debugLog")) org.robolectric.shadows.ShadowLog.stream = System.out;
  }

  @After
  public void tearDown() throws Exception {
    System.clearProperty("robolectric.validateReceiverExportFlags");
    TestBackend.freshApp();
  }

  /** The phone's contacts as Android's contacts provider gives them: one contact, its data rows and its vCard. */
  public static class PhoneContacts extends ContentProvider {
    static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Carol Client\nTEL;TYPE=CELL:+15550003\nEND:VCARD\n";

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      String table = uri.getPathSegments().get(0);
      if (table.equals("contacts")) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "contact_last_updated_timestamp", "lookup"});
        if (1000 > Long.parseLong(args[0])) c.addRow(new Object[]{1, "Carol Client", 1000, "lk1"});
        return c;
      }
      String[] columns = new String[19];
      System.arraycopy(new String[]{"mimetype", "is_super_primary", "is_primary", "raw_contact_id"}, 0, columns, 0, 4);
      for (int i = 1; i <= 15; i++) columns[3 + i] = "data" + i;
      MatrixCursor c = new MatrixCursor(table.equals("data") ? columns : new String[]{"sourceid"});
      if (table.equals("data")) {
        c.newRow().add("mimetype", StructuredName.CONTENT_ITEM_TYPE).add("is_super_primary", 1).add("raw_contact_id", 7)
            .add("data1", "Carol Client").add("data2", "Carol").add("data3", "Client");
        c.newRow().add("mimetype", Phone.CONTENT_ITEM_TYPE).add("raw_contact_id", 7).add("data1", "+1 555-0003").add("data2", Phone.TYPE_MOBILE);
      }
      return c;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
      try {
        File file = File.createTempFile("vcard", ".vcf");
        Files.write(file.toPath(), VCARD.getBytes("UTF-8"));
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
      } catch (IOException e) {
        throw new FileNotFoundException(e.getMessage());
      }
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  static String newId(String prefix) {
    return prefix + UUID.randomUUID().toString().replace("-", "");
  }

  /** Bob makes group g with Ann and shares his call c1 into it; Ann's other phone reports her call c2. */
  static void groupWithSharedCall(Device phoneB, Device otherPhoneA, String a, String b, String g, String c1, String c2) throws Exception {
    long now = System.currentTimeMillis();
    phoneB.send("group", "createGroup", null, new JSONObject().put("group", new JSONObject().put("client_id", g).put("name", "Sales")
        .put("created_by", b).put("users", new JSONArray().put(new JSONObject().put("username", b)).put(new JSONObject().put("username", a)))));
    phoneB.send("Call", "updateCall", c1, callReport(c1, "+15550001", "IN", now - 60_000, b));
    phoneB.send("group", "setCallGroup", c1, new JSONObject().put("call_id", c1).put("group", new JSONObject().put("client_id", g)));
    otherPhoneA.send("Call", "updateCall", c2, callReport(c2, "+15550002", "OUT", now - 30_000, a));
  }

  @Test
  public void firstSyncFillsTheCacheUploadsContactsAndImportsRecordings() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", b = newId("bob") + "@example.com", g = newId("g"), c1 = newId("c"), c2 = newId("c");
    String tokenA = TestBackend.signIn(app, a);
    try (Device phoneB = new Device(TestBackend.get().addUser(b, "Secret123!")); Device otherPhoneA = new Device(tokenA)) {
      groupWithSharedCall(phoneB, otherPhoneA, a, b, g, c1, c2);
      phoneB.send("tag", "setCallTags", c1, new JSONObject().put("call_id", c1).put("tags", new JSONArray().put(new JSONObject().put("text", "lead").put("color", "green1"))));
      otherPhoneA.emit("updateUserName", new JSONObject().put("name", "Ann Smith"));
      Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
      otherPhoneA.emit("uploadProfilePicture", new JSONObject().put("profile_picture", com.welnelor.utility.AppUtils.toBase64(picture)));
    }
    // The phone: contacts to upload, a recording of call c2 left by an earlier install, sync of contacts on.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
    Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts");
    new AppPreferences(app).setSyncContacts(true);
    Files.write(Paths.get(com.welnelor.utility.AppUtils.getRecordingDirectory(app), "rec_" + c2 + ".ogg"), new byte[]{1, 2, 3});

    sync();

    assertEquals(g + "|Sales\n", rows("SELECT client_id, name FROM groups"));
    assertEquals(c2 + "|OUT|rec_" + c2 + ".ogg\n" + c1 + "|IN|null\n", rows("SELECT client_id, direction, recording_file FROM calls ORDER BY start_at DESC"));
    assertEquals("lead\n", rows("SELECT t.text FROM tags t JOIN calls c ON c._id = t.call_id WHERE c.client_id = ?", c1));
    assertEquals("groupAddCall\ngroupAddUser\n", rows("SELECT action FROM notifications ORDER BY action"));
    assertEquals("Ann Smith", new UserPreferences(app).getName());
    assertTrue(new UserPreferences(app).getProfilePicture().length() > 0);
    assertEquals(1, TestBackend.get().contacts(a).size());
    assertTrue(TestBackend.get().contacts(a).values().toString().contains("15550003"));
  }

  @Test
  public void laterSyncsCarryChangesBetweenTwoPhonesOfOneUserAndTheOtherMemberOfAGroup() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", b = newId("bob") + "@example.com", g = newId("g"), c1 = newId("c"), c2 = newId("c");
    String tokenA = TestBackend.signIn(app, a);
    long now = System.currentTimeMillis();
    try (Device phoneB = new Device(TestBackend.get().addUser(b, "Secret123!")); Device otherPhoneA = new Device(tokenA)) {
      groupWithSharedCall(phoneB, otherPhoneA, a, b, g, c1, c2);
      sync();
      assertEquals(c2 + "\n" + c1 + "\n", rows("SELECT client_id FROM calls ORDER BY start_at DESC"));

      // Ann's phone writes a group note; the other member and Ann's other phone write too.
      new NoteSyncHandler(app).sendAddGroupNote(c1, new GroupRepository(app).getGroupId(g), "Quote sent");
      phoneB.send("flag", "setCallFlag", c1, new JSONObject().put("call_id", c1).put("flag", new JSONObject().put("call_id", c1)
          .put("flagged", true).put("due", now + 86_400_000L).put("message", "Call back").put("assigned_to_username", a).put("assigned_to_name", "Ann")));
      phoneB.send("tag", "setCallTags", c1, new JSONObject().put("call_id", c1).put("tags", new JSONArray().put(new JSONObject().put("text", "hot").put("color", "red1"))));
      phoneB.send("note", "addCallNote", c1, new JSONObject().put("call_id", c1).put("note", new JSONObject().put("client_id", newId("n"))
          .put("created_at", now).put("modified_at", now).put("text", "Asked for a quote")
          .put("author", new JSONObject().put("id", b).put("name", "Bob").put("username", b))
          .put("groups", new JSONArray().put(new JSONObject().put("client_id", g)))));
      phoneB.emit("updateUserName", new JSONObject().put("name", "Bob Jones"));
      otherPhoneA.send("Call", "updateCall", c2, callReport(c2, "+15550002", "OUT", now - 30_000, a).put("duration", 125));
      otherPhoneA.send("connector", "setCallConnector", c2, new JSONObject().put("call_id", c2)
          .put("connector", new JSONArray().put(new JSONObject().put("type", "zoho2").put("enabled", true).put("username", "ann.crm"))));
      otherPhoneA.emit("updateUserPreferences", new JSONObject().put("notifications", new JSONObject().put("call_comment", 0)));
      // A recording of c2 waits for transcription, and Ann has credits for it.
      File recording = new File(com.welnelor.utility.AppUtils.getRecordingDirectory(app), "rec_" + c2 + ".ogg");
      Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});
      TransactionLogHelper.getInstance(app).insertRecording(recording.getPath(), c2);
      TestBackend.get().addCredits(a, 5);
      AtomicReference<Uri> changed = new AtomicReference<>();
      app.getContentResolver().registerContentObserver(CallsProvider.CONTENT_URI, true, new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          changed.set(CallsProvider.CONTENT_URI);
        }
      });

      sync();

      // Ann's phone has every change of the others ...
      assertEquals("1|Call back|" + a + "\n", rows("SELECT f.flagged, f.message, f.assigned_to_username FROM flags f JOIN calls c ON c._id = f.call_id WHERE c.client_id = ?", c1));
      assertEquals("hot\n", rows("SELECT t.text FROM tags t JOIN calls c ON c._id = t.call_id WHERE c.client_id = ?", c1));
      assertEquals("Asked for a quote|" + b + "\nQuote sent|" + a + "\n", rows("SELECT text, author_username FROM notes ORDER BY text"));
      assertEquals("Bob Jones\n", rows("SELECT name FROM group_members WHERE username = ?", b));
      assertEquals("125\n", rows("SELECT duration FROM calls WHERE client_id = ?", c2));
      assertEquals("zoho2\n", rows("SELECT cc.connector_type FROM calls_connectors cc JOIN calls c ON c._id = cc.call_id WHERE c.client_id = ?", c2));
      assertEquals(0, (int) new NotificationPreferences(app).getCallComment());
      assertTrue(rows("SELECT action FROM notifications").contains("callFlag"));
      assertEquals(CallsProvider.CONTENT_URI, changed.get());
      // ... and the others have Ann's note.
      assertTrue(phoneB.inbox().toString().contains("Quote sent"));
      assertTrue(otherPhoneA.inbox().toString().contains("Quote sent"));
      // The recording went up (3 minutes of credit for a 125 s call); its transcript comes with the next sync.
      long deadline = System.currentTimeMillis() + 20_000;
      while (TestBackend.get().credits(a) != 2 && System.currentTimeMillis() < deadline) Thread.sleep(50);
      assertEquals(2, TestBackend.get().credits(a));
      sync();
      assertEquals("Stand-in transcript of a 4-byte recording\n", rows("SELECT t.text FROM transcriptions t JOIN calls c ON c._id = t.call_id WHERE c.client_id = ?", c2));
    }
  }

  static long lastLogId(Application app) {
    return app.getSharedPreferences("com.welnelor.sync.Preferences", 0).getLong("LastLogId", 0);
  }

  @Test
  public void firstFillPagesOnUntilAShortPageOrAFullPageEndingMoreThanAMonthBack() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", b = newId("bob") + "@example.com";
    String tokenA = TestBackend.signIn(app, a);
    long now = System.currentTimeMillis(), day = 86_400_000L;
    try (Device phoneB = new Device(TestBackend.get().addUser(b, "Secret123!")); Device otherPhoneA = new Device(tokenA)) {
      // 51 groups (and so 51 notifications): a full first page, then a short one.
      for (int i = 0; i < 51; i++)
        phoneB.send("group", "createGroup", null, new JSONObject().put("group", new JSONObject().put("client_id", newId("g")).put("name", "G" + i)
            .put("users", new JSONArray().put(new JSONObject().put("username", a)))));
      // Calls newest first: 50 of the last days, then 50 of two or three months ago, then one older still.
      for (int i = 1; i <= 101; i++)
        otherPhoneA.send("Call", "updateCall", "call" + i + "-" + a, callReport("call" + i + "-" + a, "+1555" + i, "OUT", i <= 50 ? now - i * 3_600_000L : now - (40 + i) * day, a));
    }
    sync();
    assertEquals("51\n", rows("SELECT count(*) FROM groups"));
    assertEquals("51\n", rows("SELECT count(*) FROM notifications"));
    // The second page was full but ended over a month back: the call on the third page is not fetched.
    assertEquals("100|0\n", rows("SELECT count(*), sum(client_id = ?) FROM calls", "call101-" + a));
    assertEquals(-1, new com.welnelor.sync.SyncPreferences(app).getCount("CacheSyncCalls"));
  }

  static JSONObject serverTransaction(long id, String callId, String type, String action, JSONObject details) throws Exception {
    return new JSONObject().put("server_transaction_id", id).put("call_id", callId).put("type", type).put("action", action)
        .put("transaction_details", details.toString());
  }

  @Test
  public void aServerTransactionAHandlerRefusesHaltsTheInboxAtTheLastOneApplied() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", c = newId("c");
    String tokenA = TestBackend.signIn(app, a);
    try (Device otherPhoneA = new Device(tokenA)) {
      otherPhoneA.send("Call", "updateCall", c, callReport(c, "+15550002", "OUT", System.currentTimeMillis(), a));
    }
    sync();
    long start = lastLogId(app);
    JSONObject tags = new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("text", "first")));
    JSONObject moreTags = new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("text", "later")));
    JSONObject unreadable = serverTransaction(start + 3, c, "tag", "addCallTags", moreTags);
    unreadable.remove("action");
    JSONObject noteOnAnUnknownCall = new JSONObject().put("note", new JSONObject().put("client_id", newId("n")).put("text", "?")
        .put("author", new JSONObject().put("id", a).put("name", "Ann").put("username", a)));
    JSONObject reply = new JSONObject().put("success", true).put("transactions", new JSONArray()
        .put(serverTransaction(start + 1, "", "contacts", "syncContacts", new JSONObject().put("o", "u")))
        .put(serverTransaction(start + 2, c, "tag", "setCallTags", tags))
        .put(unreadable)
        .put(serverTransaction(start + 4, "unknown-call", "note", "addCallNote", noteOnAnUnknownCall))
        .put(serverTransaction(start + 5, c, "tag", "addCallTags", moreTags)));

    java.lang.reflect.Method processTransactions = com.welnelor.sync.CacheSyncAdapter.class.getDeclaredMethod("processTransactions", android.content.Context.class, JSONObject.class);
    processTransactions.setAccessible(true);
    Robolectric.buildService(SyncService.class).create();
    processTransactions.invoke(ReflectionHelpers.getStaticField(SyncService.class, "syncAdapter"), app, reply);

    // Contacts are taken and ignored, the unreadable entry is skipped; the refused note stops the run before the last tags.
    assertEquals("first\n", rows("SELECT t.text FROM tags t JOIN calls k ON k._id = t.call_id WHERE k.client_id = ?", c));
    assertEquals(start + 2, lastLogId(app));

    // A setCallConnector without connectors while this phone has no connector is refused too, not thrown.
    TransactionSyncPayload connector = new TransactionSyncPayload();
    connector.id = start + 6;
    connector.callId = c;
    connector.type = "connector";
    connector.action = "setCallConnector";
    connector.transactionDetails = new JSONObject().put("call_id", c).toString();
    assertEquals(-5L, (long) com.welnelor.sync.CacheSyncAdapter.processTransaction(app, connector));
    connector.type = "transcription";
    assertEquals(null, com.welnelor.sync.CacheSyncAdapter.processTransaction(app, connector));
    assertEquals(start + 2, lastLogId(app));

    // A setCallGroup whose groups are all disabled unshares the call, and counts as handled.
    TransactionSyncPayload unshare = new TransactionSyncPayload();
    unshare.id = start + 7;
    unshare.callId = c;
    unshare.type = "group";
    unshare.action = "setCallGroup";
    unshare.transactionDetails = new JSONObject().put("call_id", c).put("groups", new JSONArray()
        .put(new JSONObject().put("client_id", "g-gone").put("status", new JSONObject().put("enabled", false)))).toString();
    assertEquals(1L, (long) com.welnelor.sync.CacheSyncAdapter.processTransaction(app, unshare));
  }

  @Test
  public void theOutboxStopsAtTheFirstEntryTheServerRefusesAndKeepsTheRestInOrder() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", c = newId("c");
    String tokenA = TestBackend.signIn(app, a);
    try (Device otherPhoneA = new Device(tokenA)) {
      otherPhoneA.send("Call", "updateCall", c, callReport(c, "+15550002", "OUT", System.currentTimeMillis(), a));
      sync();
      for (String text : new String[]{"sent", null, "held back"}) {
        TransactionSyncPayload entry = new TransactionSyncPayload();
        entry.callId = c;
        entry.type = text == null ? null : "tag";
        entry.action = "setCallTags";
        entry.transactionDetails = new JSONObject().put("call_id", c).put("tags", new JSONArray().put(new JSONObject().put("text", text))).toString();
        com.welnelor.sync.CacheSyncAdapter.saveTransactionEntry(app, entry);
      }
      sync();
      String seen = otherPhoneA.inbox().toString();
      assertTrue(seen.contains("\\\"sent\\\"") && !seen.contains("held back"));
      java.util.List<com.welnelor.sync.transaction.TransactionRecord> pending = TransactionLogHelper.getInstance(app).getPendingTransactions();
      assertEquals(2, pending.size());
      assertEquals(null, pending.get(0).type);
      assertEquals("tag", pending.get(1).type);
    }
  }

  @Test
  public void aDeletedGroupLeavesNoMembersBehind() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", b = newId("bob") + "@example.com", g = newId("g"), c1 = newId("c"), c2 = newId("c");
    String tokenA = TestBackend.signIn(app, a);
    try (Device phoneB = new Device(TestBackend.get().addUser(b, "Secret123!")); Device otherPhoneA = new Device(tokenA)) {
      groupWithSharedCall(phoneB, otherPhoneA, a, b, g, c1, c2);
      sync();
      String local = String.valueOf(new GroupRepository(app).getGroupId(g));
      assertEquals("2\n", rows("SELECT count(*) FROM group_members WHERE group_id = ?", local));
      phoneB.send("group", "deleteGroup", null, new JSONObject().put("group", new JSONObject().put("client_id", g)));
      sync();
      assertEquals("", rows("SELECT * FROM groups"));
      assertEquals("0\n", rows("SELECT count(*) FROM group_members WHERE group_id = ?", local));
    }
  }

  /** A sync that runs after the account is gone and nobody is signed in finds sync off and ends. */
  @Test
  public void aSyncWithNoAccountAndNobodySignedInEnds() throws Exception {
    AtomicReference<Throwable> thrown = new AtomicReference<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
    try {
      sync(new Account("gone@example.com", "welnelor.com"));
      for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("SyncAdapterThread")) t.join(60_000);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
    assertEquals(null, thrown.get());
  }

  /** A call from the server whose details carry no location is still stored whole. */
  @Test
  public void aServerCallWithoutALocationIsStoredWhole() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = newId("ann") + "@example.com", c = newId("c");
    TestBackend.signIn(app, a);
    long start = System.currentTimeMillis() - 60_000;
    TransactionSyncPayload call = new TransactionSyncPayload();
    call.callId = c;
    call.type = "Call";
    call.action = "updateCall";
    call.transactionDetails = callReport(c, "+15550002", "OUT", start, a).put("call_origin", "+15550009")
        .put("call_destination", "+15550002").put("call_start", start).toString();
    com.welnelor.sync.CacheSyncAdapter.processTransaction(app, call);
    assertEquals(start + "|1\n", rows("SELECT start_at, status FROM calls WHERE client_id = ?", c));
  }
}
