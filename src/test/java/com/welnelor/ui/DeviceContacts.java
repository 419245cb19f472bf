package com.welnelor.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's contacts, as the contacts provider answers the app's queries (contacts, data/phones,
 * phone_lookup), kept in an in-memory SQLite database. Registered under the contacts authority with
 * {@link #install()}.
 */
public class DeviceContacts extends ContentProvider {
  private SQLiteDatabase db;

  /** Registers the provider for this test and returns it, empty. */
  static DeviceContacts install() {
    return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
        + " starred INTEGER, in_visible_group INTEGER, photo_uri TEXT, contact_last_updated_timestamp INTEGER)");
    db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
        + " data4 TEXT, has_phone_number INTEGER, in_visible_group INTEGER, starred INTEGER, photo_uri TEXT,"
        + " is_super_primary INTEGER, mimetype TEXT)");
    return true;
  }

  /** A visible contact with one phone number; returns its contact id. */
  long add(String name, String number, boolean starred) {
    ContentValues contact = new ContentValues();
    contact.put("display_name", name);
    contact.put("has_phone_number", 1);
    contact.put("starred", starred ? 1 : 0);
    contact.put("in_visible_group", 1);
    contact.put("contact_last_updated_timestamp", 1L);
    long id = db.insert("contacts", null, contact);
    ContentValues phone = new ContentValues();
    phone.put("contact_id", id);
    phone.put("display_name", name);
    phone.put("data1", number);
    phone.put("data4", number.replaceAll("[^+0-9]", ""));
    phone.put("has_phone_number", 1);
    phone.put("in_visible_group", 1);
    phone.put("starred", starred ? 1 : 0);
    phone.put("is_super_primary", 0);
    phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    db.insert("phones", null, phone);
    return id;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    String path = uri.getPath();
    if (path.startsWith("/phone_lookup/")) {
      String digits = uri.getLastPathSegment().replaceAll("[^+0-9]", "");
      return db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number, photo_uri FROM phones"
          + " WHERE data4 = ? OR '+' || data4 = ? OR data4 = '+' || ?", new String[] {digits, digits, digits});
    }
    String table = path.startsWith("/contacts") ? "contacts" : "phones";
    if (sortOrder != null) {
      sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
    }
    return db.query(table, projection, selection, args, null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
