package com.welnelor.calls;

import android.content.Context;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a call as sent in a Call transaction. toJson gives the flat form that
 * CallRepository.buildCallValues reads (no "details" object).
 */
public class CallReport {

  private CallRecord callRecord;
  private Context context;
  private boolean enabled = false;
  private Long duration = 0L;
  private String cachedName;

  public CallReport(CallRecord callRecord, Context context) {

    this.callRecord = callRecord;
    this.context = context;
  }

  public String getClientId() {

    return callRecord.getClientId();
  }

  public String getNumber() {

    return callRecord.getNumber();
  }

  /**
   * ANSWERED once the call was picked up; otherwise MISSED for an incoming call and NO ANSWER for
   * an outgoing one.
   */
  public String getDisposition() {

    if (callRecord.getStartAt() != null) {
      return "ANSWERED";
    }
    return "OUT".equals(callRecord.getDirection()) ? "NO ANSWER" : "MISSED";
  }

  public boolean isEnabled() {

    return enabled;
  }

  public void setEnabled(boolean enabled) {

    this.enabled = enabled;
  }

  /**
   * Whole seconds.
   */
  public void setDuration(Long duration) {

    this.duration = duration;
  }

  public void setCachedName(String cachedName) {

    this.cachedName = cachedName;
  }

  /**
   * date is when the call started, or when it rang for one never answered. Null values are left
   * out.
   */
  public JSONObject toJson() {

    JSONObject json = new JSONObject();
    try {
      json.put("client_id", callRecord.getClientId());
      json.put("number", callRecord.getNumber());
      json.put("cached_name", cachedName);
      if (cachedName != null) {
        // The address book's name, in the contact form that the cache (buildCallValues) and the server read
        json.put("contact", new JSONObject().put("name", new JSONObject().put("display", cachedName))
            .put("email_addresses", new org.json.JSONArray()));
      }
      json.put("direction", callRecord.getDirection());
      json.put("disposition", getDisposition());
      json.put("duration", duration);
      json.put("date", callRecord.getStartAt() != null ? callRecord.getStartAt() : callRecord.getRingAt());
      json.put("created_by", new UserPreferences(context).getId());
      json.put("device_number", new AuthPreferences(context).getNumber());
    } catch (JSONException e) {
      AppLogger.error(e.getMessage());
    }
    return json;
  }
}
