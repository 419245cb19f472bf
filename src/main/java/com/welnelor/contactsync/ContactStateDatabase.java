package com.welnelor.contactsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelor.contact.ContactState;
import com.welnelor.utility.AppLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * The ContactState database keeping the lookup key, hash and source id
 * of each synchronised contact
 */
public class ContactStateDatabase extends SQLiteOpenHelper {
	
	
	/**
	 * Raising this number makes onUpgrade drop and recreate the tables, so every stored contact
	 * state is discarded on the next open.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String DATABASE_NAME = "com.welnelor.contactsync";
	private static final String TABLE_CONTACT_STATE = "contact_state";
	
	private static final String KEY_ID = "id";

	private static final String KEY_LOOKUP_KEY = "lookup_key";
	private static final String KEY_HASH = "hash";
	private static final String KEY_SOURCE_ID = "source_id";
	
	/**
	 * Rows are read by column name through getColumnIndex, so the order of this projection does
	 * not matter.
	 */
	private static final String [] columns = { KEY_ID, KEY_LOOKUP_KEY, KEY_HASH, KEY_SOURCE_ID };
	
	public ContactStateDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Drop the contact state and contact sync queue tables
	 * @param db the database to drop the tables from
	 */
	public void dropTables(SQLiteDatabase db){
		// IF EXISTS lets this run on databases where either table was never created.
		String migrationQuery = "DROP TABLE IF EXISTS " + TABLE_CONTACT_STATE;
		db.execSQL(migrationQuery);
		
		migrationQuery = "DROP TABLE IF EXISTS contact_sync_queue";
		db.execSQL(migrationQuery);
	}
	
	/**
	 * Clear the contact state table
	 */
	public void clearContactState() {
		AppLogger.logStartDebug();
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM contact_state");
		// VACUUM shrinks the file after the bulk delete. SQLite refuses VACUUM inside a
		// transaction, so it stays a separate statement after the DELETE.
		db.execSQL("VACUUM");
		db.close();

		AppLogger.logEnd();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE_CONTACT_STATE = "CREATE TABLE "+TABLE_CONTACT_STATE+" ( "+
				"id"+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"lookup_key"+" INTEGER, "+
				"hash"+" INTEGER,"+
				"source_id"+" TEXT )";
		
		db.execSQL(CREATE_TABLE_CONTACT_STATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade, from any old version, wipes all states and leaves an empty table. No rows
		// are migrated.
		dropTables(db);
		onCreate(db);
	}
	
	/**
	 * Persist a contact state to the state database.
	 * @param contactState the contact state to store
	 */
	public void insertContact(ContactState contactState) {
		AppLogger.logStartDebug();
		AppLogger.debug(contactState.toString());
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_LOOKUP_KEY, contactState.lookupKey);
		values.put(KEY_HASH, contactState.hash);
		values.put(KEY_SOURCE_ID, contactState.sourceId);
		
		// Nothing makes lookup_key unique, so inserting a key that is already stored adds a second
		// row.
		db.insert(TABLE_CONTACT_STATE, null, values);
		db.close();
		AppLogger.logEnd();
	}
	
	/**
	 * Remove the contact state records with the lookup key of this contact state from the database
	 * @param contactState the contact state whose lookup key identifies the records
	 */
	public void deleteContact(ContactState contactState){
		AppLogger.logStartDebug();
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row with this lookup key, which may be more than one. Zero deletions is
		// only logged, not treated as an error.
		int nDeletions = db.delete(TABLE_CONTACT_STATE, KEY_LOOKUP_KEY+" = ?", new String[] { String.valueOf(contactState.lookupKey) });
		db.close();
		AppLogger.debug("Rows deleted: "+nDeletions);
		AppLogger.logEnd();
	}
	
	/**
	 * Return the ContactState object matching the specified lookup key
	 * @param lookupKey
	 * @return the matching contact state, or null if there is none
	 */
	public ContactState findContactByLookupKey(String lookupKey) {
		AppLogger.logStartDebug();
		ContactState contact = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor contactCursor = db.query(TABLE_CONTACT_STATE, columns,
				KEY_LOOKUP_KEY+" = ?", new String[] { lookupKey }, null, null, null, null);
	
		if (contactCursor != null) {
			contactCursor.moveToFirst();
			
			// With duplicate keys only the first row is returned. An empty result leaves contact
			// null.
			if ( contactCursor.getCount() > 0 ) {
	        	contact = new ContactState();
	        	
	        	contact.id          = contactCursor.getLong( contactCursor.getColumnIndex(KEY_ID) );
	        	contact.lookupKey   = contactCursor.getString( contactCursor.getColumnIndex(KEY_LOOKUP_KEY) );
	        	contact.hash        = contactCursor.getInt( contactCursor.getColumnIndex(KEY_HASH) );
	        	contact.sourceId    = contactCursor.getString( contactCursor.getColumnIndex(KEY_SOURCE_ID) );
	
	        	AppLogger.debug(contact.toString());
			}
			contactCursor.close();
        }
		
		db.close();
		AppLogger.logEnd();
		return contact;
	}
	
	/**
	 * Return the entire list of contacts being stored in the local database
	 * @return all stored contact states
	 */
	public List<ContactState> getAllContacts() {
		AppLogger.logStartDebug();
		List<ContactState> contactList = new LinkedList<ContactState>();
		
		String selectQuery = "SELECT * FROM " + TABLE_CONTACT_STATE;
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		ContactState contact = null;
		
		// moveToFirst is false on an empty table, so an empty list is returned rather than null.
		if (cursor.moveToFirst()) {
			do {
				contact = new ContactState();
				contact.id        = cursor.getLong( cursor.getColumnIndex(KEY_ID) );
				contact.lookupKey = cursor.getString( cursor.getColumnIndex(KEY_LOOKUP_KEY) );
				contact.hash      = cursor.getInt( cursor.getColumnIndex(KEY_HASH) );
				contact.sourceId  = cursor.getString( cursor.getColumnIndex(KEY_SOURCE_ID) );
				
				contactList.add(contact);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		AppLogger.logEnd();
		
		return contactList;
	}
}
