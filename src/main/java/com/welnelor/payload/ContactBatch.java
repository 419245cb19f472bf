package com.welnelor.payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.welnelor.utility.AppLogger;

/**
 * One upload unit: an owner, a sync token and the contacts under "d".
 */
public class ContactBatch extends JsonModel {

  public String syncToken;
  public List<ContactPayload> contacts;
  public String owner;

  public ContactBatch(String owner) {
    contacts = new ArrayList<>();
    this.owner = owner;
  }

  @Override
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("o", owner);
      jsonObject.put("c", syncToken);
      jsonObject.put("d", toJsonArray(contacts));
    } catch (final JSONException e) {
      AppLogger.error(e.getMessage());
    }
    return jsonObject;
  }

  /**
   * Owner and sync token are kept, so the batch can be refilled and sent again.
   */
  public void clearContacts() {
    contacts.clear();
  }

  public int contactCount() {
    return contacts.size();
  }
}
