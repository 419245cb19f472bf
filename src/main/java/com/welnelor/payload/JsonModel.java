package com.welnelor.payload;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for payload types that serialize themselves to org.json objects with short keys.
 */
public abstract class JsonModel {

  abstract JSONObject toJson();

  /**
   * A null list gives an empty array. Elements keep their list order.
   */
  protected JSONArray toJsonArray(List<? extends JsonModel> models) {
    final JSONArray jsonArray = new JSONArray();
    if (models != null) {
      for (final JsonModel model : models) {
        jsonArray.put(model.toJson());
      }
    }

    return jsonArray;
  }

}
