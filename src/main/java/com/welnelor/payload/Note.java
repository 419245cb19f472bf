package com.welnelor.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends JsonModel {
  private static final String TAG = "WELNELOR_" + Note.class.getSimpleName();
  public String text;

  /**
   * Writes a single key "n". A null text gives an empty object.
   */
  @Override
  JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("n", text);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return jsonObject;
  }
}
