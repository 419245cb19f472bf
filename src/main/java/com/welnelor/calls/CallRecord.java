package com.welnelor.calls;

import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.welnelor.utility.AppUtils;

import java.io.Serializable;

/**
 * One call, read either from a CallRecordQueue row or from a call-log row. Times are epoch
 * milliseconds; startAt stays null for a call that was never answered.
 */
public class CallRecord implements Serializable {

  private Long id;
  private String clientId;
  private String number;
  private Integer state;
  private String direction;
  private Long ringAt;
  private Long startAt;
  private Long endAt;
  private Long logId;
  private boolean sent = false;

  /**
   * An empty record with a new client id, to be filled from the call log.
   */
  public CallRecord() {

    clientId = AppUtils.generateClientId();
  }

  /**
   * Reads the current row of a CallRecordQueue cursor.
   */
  CallRecord(Cursor cursor) {

    id = getLong(cursor, "id");
    clientId = cursor.getString(cursor.getColumnIndex("client_id"));
    number = cursor.getString(cursor.getColumnIndex("number"));
    state = cursor.getInt(cursor.getColumnIndex("state"));
    direction = cursor.getString(cursor.getColumnIndex("direction"));
    ringAt = getLong(cursor, "ring_at");
    startAt = getLong(cursor, "start_at");
    endAt = getLong(cursor, "end_at");
    logId = getLong(cursor, "log_id");
  }

  private static Long getLong(Cursor cursor, String column) {

    int index = cursor.getColumnIndex(column);
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  /**
   * Reads the current row of a CallLog.Calls cursor (_ID, TYPE, DATE, DURATION, and NUMBER when the
   * cursor has it). Outgoing calls of zero seconds and missed or rejected incoming ones count as
   * not answered.
   */
  public void fillFromLogCursor(Cursor cursor) {

    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
    int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);

    logId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
    number = numberIndex >= 0 ? cursor.getString(numberIndex) : null;
    direction = type == CallLog.Calls.OUTGOING_TYPE ? "OUT" : "IN";
    state = TelephonyManager.CALL_STATE_IDLE;
    ringAt = date;
    startAt = type == CallLog.Calls.INCOMING_TYPE || (type == CallLog.Calls.OUTGOING_TYPE && duration > 0) ? date : null;
    endAt = date + duration * 1000;
  }

  public Long getId() {

    return id;
  }

  public String getClientId() {

    return clientId;
  }

  public String getNumber() {

    return number;
  }

  public Integer getState() {

    return state;
  }

  public void setState(Integer state) {

    this.state = state;
  }

  public String getDirection() {

    return direction;
  }

  public Long getRingAt() {

    return ringAt;
  }

  public Long getStartAt() {

    return startAt;
  }

  public void setStartAt(Long startAt) {

    this.startAt = startAt;
  }

  public Long getEndAt() {

    return endAt;
  }

  public void setEndAt(Long endAt) {

    this.endAt = endAt;
  }

  public Long getLogId() {

    return logId;
  }

  public boolean isSent() {

    return sent;
  }

  public void setSent(boolean sent) {

    this.sent = sent;
  }

  @Override
  public String toString() {

    return "CallRecord (id:" + id + ", client_id:" + clientId + ", number:" + number + ", state:" + state
            + ", direction:" + direction + ", ring_at:" + ringAt + ", start_at:" + startAt + ", end_at:" + endAt
            + ", log_id:" + logId + ")";
  }
}
