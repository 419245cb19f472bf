package com.welnelor.calls;

import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * One phone-state change. createdAt is stamped when this object is built and becomes ring_at,
 * start_at or end_at.
 */
class CallStateEvent {

  private static final String PREFIX = "e";
  private Integer state;
  private String number;
  private Date createdAt = new Date();

  CallStateEvent(Integer state, String number) {

    this.state = state;
    this.number = number;
  }

  private String describeState() {

    // Switching on the Integer unboxes it, so a null state throws.
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE:
        return "idle";
      case TelephonyManager.CALL_STATE_OFFHOOK:
        return "off hook";
      case TelephonyManager.CALL_STATE_RINGING:
        return "ringing";
      default:
        return "unknown";
    }
  }

  public Date getCreatedAt() {

    return createdAt;
  }

  public String getNumber() {

    return number;
  }

  public Integer getState() {

    return state;
  }

  @Override
  public String toString() {

    return PREFIX + " (number:" + getNumber() + ", state:" + describeState() + ")";
  }
}
