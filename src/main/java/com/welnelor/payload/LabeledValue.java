package com.welnelor.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LabeledValue extends JsonModel {
  private static final String TAG = "WELNELOR_" + LabeledValue.class.getSimpleName();
  public String label;
  public String value;

  /**
   * Keys are "l" and "v". Putting a null value removes the key, so a null label or value is left
   * out.
   */
  @Override
  JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("l", label);
      jsonObject.put("v", value);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return jsonObject;
  }
}
