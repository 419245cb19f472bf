package com.welnelor.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedAccount extends JsonModel {
  private static final String TAG = "WELNELOR_" + LinkedAccount.class.getSimpleName();
  public String type;
  public String handle;

  /**
   * Keys are "t" for type and "h" for handle. Null fields are left out.
   */
  @Override
  JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("t", type);
      jsonObject.put("h", handle);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return jsonObject;
  }
}
