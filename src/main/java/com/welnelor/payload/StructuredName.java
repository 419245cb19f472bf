package com.welnelor.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StructuredName extends JsonModel {
  private static final String TAG = "WELNELOR_" + StructuredName.class.getSimpleName();
  public String prefix;
  public String givenName;
  public String familyName;
  public String suffix;
  public String middleName;
  public String phoneticName;

  /**
   * Key mapping: prefix "d", givenName "g", familyName "f", suffix "p", middleName "m",
   * phoneticName "s". Null fields are left out.
   */
  @Override
  JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("d", prefix);
      jsonObject.put("g", givenName);
      jsonObject.put("f", familyName);
      jsonObject.put("p", suffix);
      jsonObject.put("m", middleName);
      jsonObject.put("s", phoneticName);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return jsonObject;
  }
}
