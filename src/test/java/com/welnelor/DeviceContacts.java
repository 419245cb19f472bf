package com.welnelor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.robolectric.Robolectric;

/**
 * The device's address book for tests (Robolectric has no contacts provider): contacts and their phone,
 * e-mail and postal rows in memory, answering the ContactsContract queries the app makes (contacts, data,
 * data/phones, data/emails, data/postals, phone_lookup/number, matched on the number's digits).
 */
public class DeviceContacts extends ContentProvider {
  private SQLiteDatabase db;

  /** Registers a new, empty address book under ContactsContract.AUTHORITY. */
  public static DeviceContacts install() {
    ProviderInfo info = new ProviderInfo();
    info.authority = ContactsContract.AUTHORITY;
    return Robolectric.buildContentProvider(DeviceContacts.class).create(info).get();
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, has_phone_number INTEGER,"
        + " starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, contact_last_updated_timestamp INTEGER, photo_uri TEXT)");
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER,"
        + " data4 TEXT, is_super_primary INTEGER DEFAULT 0)");
    db.execSQL("CREATE VIEW data_view AS SELECT d.*, c.display_name, c.lookup, c.has_phone_number, c.starred,"
        + " c.in_visible_group, c.photo_uri FROM data d JOIN contacts c ON c._id = d.contact_id");
    return true;
  }

  /** A contact with a mobile number and, when given, an e-mail and a postal address; returns its id. */
  public long add(String name, String number, String email, String postal) {
    return add(name, number, email, postal, false);
  }

  /** A starred or plain contact with a mobile number; returns its id. */
  public long add(String name, String number, boolean starred) {
    return add(name, number, null, null, starred);
  }

  private long add(String name, String number, String email, String postal, boolean starred) {
    ContentValues contact = new ContentValues();
    contact.put("starred", starred ? 1 : 0);
    contact.put("display_name", name);
    contact.put("lookup", "lookup-" + name.hashCode());
    contact.put("has_phone_number", number == null ? 0 : 1);
    contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
    long id = db.insert("contacts", null, contact);
    addData(id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE);
    addData(id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_WORK);
    addData(id, StructuredPostal.CONTENT_ITEM_TYPE, postal, StructuredPostal.TYPE_WORK);
    return id;
  }

  /** Gives the contact a photo row, as the address book keeps a contact's picture. */
  public void addPhoto(long contactId) {
    addData(contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "photo", 0);
  }

  private void addData(long contactId, String mimeType, String value, int type) {
    if (value == null) return;
    ContentValues data = new ContentValues();
    data.put("contact_id", contactId);
    data.put("mimetype", mimeType);
    data.put("data1", value);
    data.put("data2", type);
    if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) data.put("data4", value.replaceAll("[^+0-9]", ""));
    db.insert("data", null, data);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder query = new SQLiteQueryBuilder();
    String path = uri.getPath();
    if (path.startsWith("/contacts")) {
      query.setTables("contacts");
    } else if (path.startsWith("/phone_lookup/")) {
      String digits = uri.getLastPathSegment().replaceAll("[^+0-9]", "");
      return db.rawQuery("SELECT contact_id AS _id, display_name, lookup, data1 AS number, photo_uri FROM data_view WHERE mimetype = ?"
          + " AND (data4 = ? OR '+' || data4 = ? OR data4 = '+' || ?)", new String[] {Phone.CONTENT_ITEM_TYPE, digits, digits, digits});
    } else {
      String kind = path.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE : path.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE
          : path.endsWith("/postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
      query.setTables("data_view");
      if (kind != null) {
        query.appendWhere("mimetype = ");
        query.appendWhereEscapeString(kind);
      }
    }
    if (sortOrder != null) {
      sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
    }
    return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
