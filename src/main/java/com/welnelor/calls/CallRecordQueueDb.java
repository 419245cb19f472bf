package com.welnelor.calls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Queue of call records, one row per call keyed by the generated id. call_start_state and
 * call_end_state hold null until a sync step sets them, first to SENT_STATE and then to
 * RESPONSE_STATE.
 */
public class CallRecordQueueDb extends SQLiteOpenHelper {

  /**
   * Sync progress values. The sync helper writes SENT_STATE before queueing a transaction and
   * RESPONSE_STATE after, so 1 must stay below 2.
   */
  private static final Integer SENT_STATE = 1;
  private static final Integer RESPONSE_STATE = 2;
  /**
   * Raising this runs onUpgrade, which drops the table and every queued record with it.
   */
  private static final Integer DATABASE_VERSION = 4;

  public CallRecordQueueDb(Context context) {

    super(context, "CallRecordQueue", null, DATABASE_VERSION);
  }

  /**
   * Only RINGING and OFFHOOK set direction and a timestamp. Any other state is still inserted,
   * with direction left null.
   */
  public CallRecord addCallRecord(CallStateEvent event) {

    AppLogger.debug("Add new call record: " + event.toString());

    ContentValues values = new ContentValues();
    values.put("client_id", generateClientId());
    values.put("number_raw", event.getNumber());
    values.put("number", AppUtils.normalizePhoneNumber(event.getNumber()));
    values.put("state", event.getState());

    switch (event.getState()) {
      case TelephonyManager.CALL_STATE_RINGING:
        values.put("direction", "IN");
        values.put("ring_at", event.getCreatedAt().getTime());
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        values.put("direction", "OUT");
        values.put("start_at", event.getCreatedAt().getTime());
        break;
      default:
        AppLogger.error("Invalid call state");
    }

    SQLiteDatabase db = getWritableDatabase();
    // The row is re-read so the caller gets the database-assigned id. If insert fails it returns
    // -1, no row matches, and the result is null.
    return getCallRecordById(db.insert("CallRecordQueue", null, values));
  }

  /**
   * Like updateCallRecordState, this nulls react_native_state. The "sent" setters leave that
   * column alone.
   */
  void setCallEndReceived(CallRecord record) {

    AppLogger.debug("Set call record end received");

    ContentValues contentValues = new ContentValues();
    contentValues.put("call_end_state", RESPONSE_STATE);
    contentValues.putNull("react_native_state");

    SQLiteDatabase db = getWritableDatabase();
    db.update("CallRecordQueue", contentValues, "id = ?", new String[]{record.getId().toString()});
  }

  void setCallEndSent(CallRecord record) {

    AppLogger.debug("Set call record end sent");

    ContentValues contentValues = new ContentValues();
    contentValues.put("call_end_state", SENT_STATE);
    SQLiteDatabase db = getWritableDatabase();
    db.update("CallRecordQueue", contentValues, "id = ?", new String[]{record.getId().toString()});
  }

  void setCallStartReceived(CallRecord record) {

    AppLogger.debug("Set call record start received. ID:");

    ContentValues contentValues = new ContentValues();
    contentValues.put("call_start_state", RESPONSE_STATE);
    contentValues.putNull("react_native_state");

    SQLiteDatabase db = getWritableDatabase();
    db.update("CallRecordQueue", contentValues, "id = ?", new String[]{record.getId().toString()});
  }

  void setCallStartSent(CallRecord record) {

    AppLogger.debug("Set call record start sent");

    ContentValues values = new ContentValues();
    values.put("call_start_state", SENT_STATE);

    SQLiteDatabase db = getWritableDatabase();
    db.update("CallRecordQueue", values, "id = ?", new String[]{record.getId().toString()});
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    AppLogger.debug("Create table");
    db.execSQL("CREATE TABLE CallRecordQueue (id INTEGER PRIMARY KEY, document_id TEXT, client_id TEXT, number TEXT, number_raw TEXT, state INTEGER, direction TEXT, ring_at INTEGER, start_at INTEGER, end_at INTEGER, log_id INTEGER, service TEXT,react_native_state INTEGER, call_start_state INTEGER, call_end_state INTEGER);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    AppLogger.debug("Upgrade table: " + oldVersion + " -> " + newVersion);
    // Any version change rebuilds an empty table rather than migrating rows.
    db.execSQL("DROP TABLE CallRecordQueue");
    onCreate(db);
  }

  /**
   * A call is new when no stored row shares its trailing digits. For RINGING, only incoming rows
   * are compared.
   */
  Boolean isNewCall(CallStateEvent event) {

    String rawNumber = event.getNumber();
    String number = AppUtils.normalizePhoneNumber(rawNumber);
    SQLiteDatabase db = getReadableDatabase();
    Cursor result;

    // Numbers are compared by their common trailing digits
    if (event.getState() == TelephonyManager.CALL_STATE_RINGING) {
      // @number is one named parameter, reused and bound to the first argument; the trailing ?
      // binds the second. With stored "0012345678" and incoming "12345678", both sides compare
      // their last 8 characters and match.
      result = db.query("CallRecordQueue", new String[]{"id"}, "substr(number, 0 - min(length(number), length(@number))) = substr(@number, 0 - min(length(number), length(@number))) AND direction = ?", new String[]{number, "IN"}, null, null, "1");
    } else {
      result = db.query("CallRecordQueue", new String[]{"id"}, "substr(number, 0 - min(length(number), length(@number))) = substr(@number, 0 - min(length(number), length(@number)))", new String[]{number}, null, null, null, "1");
    }

    int count = result.getCount();
    result.close();
    Boolean isNew = count == 0;

    return isNew;
  }

  /**
   * The id is the MD5 of the millisecond time followed by the random number, e.g. 1000 and 7 hash
   * "10007".
   */
  private String generateClientId() {

    long currentTime = System.currentTimeMillis();
    // nextInt(9999) + 1 gives 1 to 9999.
    int randomNumber = new Random().nextInt(9999) + 1;

    AppLogger.debug("Generating client ID based on current time:" + currentTime + " random number:" + randomNumber);

    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update(String.valueOf(currentTime).concat(String.valueOf(randomNumber)).getBytes());
      BigInteger bigInteger = new BigInteger(1, messageDigest.digest());

      // Hex of a positive BigInteger drops leading zeros, so the id can be shorter than 32
      // characters.
      return bigInteger.toString(16);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    // Reached only if MD5 is unavailable; the record then gets an empty client id.
    return "";
  }

  void updateCallRecordState(CallRecord record, CallStateEvent event) {

    AppLogger.debug("Update call record state: " + event.toString());

    ContentValues contentValues = new ContentValues();

    // An outgoing call going idle without a log id loses its start_at in the row. The CallRecord
    // object keeps its startAt.
    if (event.getState() == TelephonyManager.CALL_STATE_IDLE && record.getDirection().equals("OUT") && record.getLogId() == null) {
      AppLogger.warn("The call was never answered");
      contentValues.putNull("start_at");
    }

    // The passed record is updated alongside the row, so callers see the new state without
    // re-reading.
    record.setState(event.getState());
    contentValues.put("number_raw", event.getNumber());
    contentValues.put("number", AppUtils.normalizePhoneNumber(event.getNumber()));
    contentValues.put("state", event.getState());
    contentValues.putNull("react_native_state");

    switch (event.getState()) {
      case TelephonyManager.CALL_STATE_IDLE:
        record.setEndAt(event.getCreatedAt().getTime());
        contentValues.put("end_at", event.getCreatedAt().getTime());
        break;
      case TelephonyManager.CALL_STATE_OFFHOOK:
        record.setStartAt(event.getCreatedAt().getTime());
        contentValues.put("start_at", event.getCreatedAt().getTime());
        break;
      default:
        AppLogger.error("Invalid call state");
    }

    SQLiteDatabase db = getWritableDatabase();
    db.update("CallRecordQueue", contentValues, "id = ?", new String[]{record.getId().toString()});
  }

  /**
   * Returns null both when no row matches and when CallRecord construction throws. The cursor is
   * closed on either path.
   */
  CallRecord getCallRecordById(Long id) {

    SQLiteDatabase db = getReadableDatabase();
    Cursor result = db.query("CallRecordQueue", null, "id = ?", new String[]{id.toString()}, null, null, null, "1");

    if (result.moveToFirst()) {
      CallRecord callRecord = null;
      try {
        callRecord = new CallRecord(result);
      } catch (Exception e) {
        AppLogger.error("An error occurred while instantiating the call record.");
      }
      result.close();
      return callRecord;
    } else {
      result.close();
      return null;
    }
  }

  /**
   * Matches on trailing digits in either direction with no ordering, so when several rows match,
   * which one comes first is unspecified.
   */
  CallRecord getCallRecordByNumber(String number) {

    String normalizedNumber = AppUtils.normalizePhoneNumber(number);
    SQLiteDatabase db = getReadableDatabase();
    Cursor result = db.query("CallRecordQueue", null, "substr(number, 0 - min(length(number), length(@number))) = substr(@number, 0 - min(length(number), length(@number)))", new String[]{normalizedNumber}, null, null, null, "1");

    if (result.moveToFirst()) {
      CallRecord callRecord = null;
      try {
        callRecord = new CallRecord(result);
      } catch (Exception e) {
        AppLogger.error("An error occurred while instantiating the call record.");
      }
      result.close();
      return callRecord;
    } else {
      result.close();
      return null;
    }
  }

  /**
   * The caller owns the returned cursor and must close it.
   */
  Cursor getAllCallRecords() {

    SQLiteDatabase db = getReadableDatabase();
    return db.rawQuery("SELECT * FROM CallRecordQueue", new String[]{});
  }

  public void removeCallRecord(CallRecord record) {

    AppLogger.debug("Remove call from queue");
    SQLiteDatabase db = getWritableDatabase();


    db.delete("CallRecordQueue", "id = ?", new String[]{record.getId().toString()});
  }
}
