package com.welnelor.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StructuredName extends JsonModel {
  private static final String TAG = "WELNELOR_" + StructuredName.class.getSimpleName();
  public String displayName;
  public String givenName;
  public String familyName;
  public String prefix;
  public String middleName;
  public String suffix;

  /**
   * Key mapping: displayName "d", givenName "g", familyName "f", prefix "p", middleName "m",
   * suffix "s". Null fields are left out.
   */
  @Override
  JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("d", displayName);
      jsonObject.put("g", givenName);
      jsonObject.put("f", familyName);
      jsonObject.put("p", prefix);
      jsonObject.put("m", middleName);
      jsonObject.put("s", suffix);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return jsonObject;
  }
}
