package com.welnelor.payload;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every list starts empty, so each list key is always written as an array, even when it has no
 * entries.
 */
public class ContactPayload extends JsonModel {
  private static final String TAG = "WELNELOR_" + ContactPayload.class.getSimpleName();
  public String id;
  public String lookupKey;
  public List<StructuredName> names = new ArrayList<>();
  public List<LabeledValue> phones = new ArrayList<>();
  public List<LabeledValue> emails = new ArrayList<>();
  public List<Organization> organizations = new ArrayList<>();
  public List<LabeledValue> ims = new ArrayList<>();
  public List<LabeledValue> nicknames = new ArrayList<>();
  public List<Note> notes = new ArrayList<>();
  public List<LabeledValue> addresses = new ArrayList<>();
  public List<LabeledValue> websites = new ArrayList<>();
  public List<LabeledValue> dates = new ArrayList<>();
  public List<LabeledValue> relations = new ArrayList<>();
  public List<LabeledValue> sipAddresses = new ArrayList<>();
  public List<LinkedAccount> accounts;

  public ContactPayload() {
    this.accounts = new ArrayList<>();
  }

  /**
   * id and lookupKey are left out when null. Lists map to "na", "ph", "em", "or", "im", "nn",
   * "nt", "ad", "wb", "dt", "rl", "sp", and accounts to "pt". A list set to null is still written
   * as an empty array.
   */
  @Override
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", id);
      jsonObject.put("lk", lookupKey);
      jsonObject.put("na", toJsonArray(names));
      jsonObject.put("ph", toJsonArray(phones));
      jsonObject.put("em", toJsonArray(emails));
      jsonObject.put("or", toJsonArray(organizations));
      jsonObject.put("im", toJsonArray(ims));
      jsonObject.put("nn", toJsonArray(nicknames));
      jsonObject.put("nt", toJsonArray(notes));
      jsonObject.put("ad", toJsonArray(addresses));
      jsonObject.put("wb", toJsonArray(websites));
      jsonObject.put("dt", toJsonArray(dates));
      jsonObject.put("rl", toJsonArray(relations));
      jsonObject.put("sp", toJsonArray(sipAddresses));
      jsonObject.put("pt", toJsonArray(accounts));
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage());
    }

    return jsonObject;
  }

}
