package com.welnelor.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization extends JsonModel {
  private static final String TAG = "WELNELOR_" + Organization.class.getSimpleName();
  public String company;
  public String department;
  public String jobTitle;

  /**
   * Only company is written, under "c". Department and job title do not appear in the JSON.
   */
  @Override
  JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("c", company);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return json;
  }
}
