/*
 * Keeps the local tags table for calls in step with tag lists carried by sync transactions, and
 * offers local queries and edits on that table. handleTransaction stores the context and payload
 * in fields, then sends "setCallTags" to replaceTags, which makes the local tags match the
 * payload, and "addCallTags" to addMissingTags, which only inserts tags the call lacks. Both diff
 * by tag text: parseTagDetails turns the payload into a JSON array, containsTag compares texts,
 * and insertTags and deleteTags write the changes. syncCallTags works the other way, packing a
 * call's local tags into a setCallTags payload and handing it to the sync adapter. The public
 * queries return open cursors that the caller must close.
 */
package com.welnelor.callflags;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.database.CacheDatabase;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.columns.HighlightColumns;
import com.welnelor.providers.TagsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle saving and deleting the tags
 */
public class TagsSyncHandler implements TransactionHandler {

	/**
	 * Replaced by the context passed to handleTransaction; the query and edit methods use
	 * whichever context is current.
	 */
	private Context context;

	/**
	 * Payload of the transaction being handled; set by handleTransaction and read by
	 * parseTagDetails, insertTags and both diff methods, so those only work after it is set.
	 */
	private TransactionSyncPayload transaction;
	/**
	 * Holds the readable database last opened by a query method; the write paths open their own
	 * handles.
	 */
	SQLiteDatabase database;

	public TagsSyncHandler(Context context) {
		this.context = context;
	}

	/*
	 * This method should add the tags that are found on the server but not
	 * locally, the calls has already been saved
	 */
	private Long addMissingTags() {
		AppLogger.logStartDebug();
		Long result = 0L;
		CallRepository callRepository = new CallRepository(context);

		// findCallId maps the payload's client call id to the local primary key; only a positive
		// key is treated as a stored call, otherwise nothing is written and 0 is returned.
		Long callKey = callRepository.findCallId(transaction.callId);
		if (callKey > 0) {
			SQLiteDatabase db = CacheDatabase.getInstance(context)
					.getWritableDatabase();

			// get all the tags currently saved locally to find the diff
			// between
			// saved locally and saved on the server
			Cursor result_set = db.query("tags", HighlightColumns.columns,
					"call_id = ?", new String[] { callKey.toString() }, null,
					null, null, null);

			// A null array means the payload could not be parsed; the diff below is skipped and
			// the result stays 0.
			JSONArray tagsObjectArray = parseTagDetails();
			JSONArray tagsNeedToBeAdded = new JSONArray();

			// tagsCount is the next free index in alreadyExistArray, so matched texts fill it
			// densely from 0.
			Integer tagsCount = 0;
			Integer addTagCount = 0;

			// keep track of the entries that already exist locally, so only
			// the missing ones from the server array get added
			JSONArray alreadyExistArray = new JSONArray();

			if (tagsObjectArray != null) {

				if (result_set.moveToFirst()) {

					/*
					 * we loop through the list of the tags saved locally, and
					 * see which ones exist on the server; if they exist, we
					 * add them to an array (alreadyExistArray) so we can check
					 * later which ones need to be added
					 */
					do {
						String tagText = result_set.getString(result_set
								.getColumnIndex("text"));

						
						// Local tags missing from the payload are left in place here, unlike
						// replaceTags, which deletes them.
						if (containsTag(tagsObjectArray, tagText)) {
							AppLogger.debug("Tag already exists in table: "
									+ tagText);
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("text", tagText);
								alreadyExistArray.put(tagsCount,
										jsonObject);
		
								tagsCount++;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} 

					} while (result_set.moveToNext());

					// now check with the array of nodes sent from the server,
					// if something local does not exist, then we add it
					for (int i = 0; i < tagsObjectArray.length(); i++) {
						try {
							JSONObject t = tagsObjectArray.getJSONObject(i);
							AppLogger.error(t.toString());

							String text = t.getString("text");

							// Example: payload [A, B, C] and local [B]: alreadyExistArray becomes
							// [B], so A is put at index 0 and C at index 2, leaving an empty slot
							// at index 1 that produces no row in insertTags.
							if (containsTag(alreadyExistArray, text) == false) {

								// note down the entries that we want to add
								// later on
								tagsNeedToBeAdded.put(i, t);

								addTagCount++;
								AppLogger.debug("Need to add tag: " + text);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					if (addTagCount > 0) {
						// result becomes the value from insertTags, the row id of the last insert.
						result = insertTags(tagsNeedToBeAdded);
					}

					// Returns 1 when every payload tag already exists locally, giving a positive
					// result without writing anything.
					if (addTagCount.equals(0)) {
						AppLogger
								.debug("Nothing has changed, nothing to do, settings result to 1 so we don't fail");
						result = 1L;

					}

				} else {

					// With no local tags for the call, every payload tag is inserted; an empty
					// payload again yields 1.
					if (tagsObjectArray.length() > 0) {
						AppLogger
								.debug("No entries found, will create new ones");
						result = insertTags(tagsObjectArray);
					}else {
						AppLogger.debug("No tags found");
						result = 1L;
					}

				}

				}
				// The cursor is closed on every path where the call was found, including an
				// unparseable payload.
				result_set.close();

		} else {
			AppLogger.error("Unable to find the call to add tags for, call client_id:"
							+ transaction.callId);
		}
		
		AppLogger.logEnd();
		return result;
	}

	/**
	 * Accepts three payload shapes: a bare JSON array, that array wrapped in a JSON string with
	 * escaped quotes, or an object whose "tags" member is the array. Returns null when parsing
	 * fails; the JSONException is only logged.
	 */
	private JSONArray parseTagDetails() {
		AppLogger.logStartDebug();
		JSONArray jsonArray = null;

		try {
            AppLogger.debug("Substring: "+transaction.transactionDetails.substring(0, 2));
			// The check reads the first one or two characters, so the payload needs at least two
			// characters.
			if (transaction.transactionDetails.substring(0, 1).equals("[") || transaction.transactionDetails.substring(0, 2).equals("\"[")) {
                if(transaction.transactionDetails.substring(0, 2).equals("\"[")){
                    // Example: the text "[{\"text\":\"a\"}]" including its outer quotes loses its
                    // first and last character and has each backslash-quote turned into a quote,
                    // giving [{"text":"a"}]; the cleaned text is written back into the payload.
                    transaction.transactionDetails = transaction.transactionDetails.substring(1, transaction.transactionDetails.length()-1).replace("\\\"", "\"");
                }
                AppLogger.debug("Details: "+transaction.transactionDetails);
				AppLogger.debug("No tags array found, assuming transaction details is an array");
				jsonArray = new JSONArray(
						transaction.transactionDetails
						);
			} else {
				AppLogger
						.debug("Transaction details is not an array");
				JSONObject tagsForSave = new JSONObject(
						transaction.transactionDetails
						);
				// getJSONArray throws when "tags" is missing or not an array, which lands in the
				// catch and returns null.
				jsonArray = tagsForSave
						.getJSONArray("tags");
			}
			
			AppLogger.debug("Number of elements in the array: "+jsonArray.length());
		} catch (JSONException e) {
			AppLogger.error("Exception thrown processing transaction details: "
					+ e.getMessage());
		}
		AppLogger.logEnd();
		return jsonArray;
	}

	/**
	 * Makes the call's local tags equal the payload: local tags whose text is absent from the
	 * payload are deleted by primary key, and payload tags not yet stored are inserted. Matching
	 * uses text only; colour plays no part in deciding what changes.
	 */
	private Long replaceTags() {
		AppLogger.logStartDebug();
		Long result = 0L;

		CallRepository callRepository = new CallRepository(context);

		Long callKey = callRepository.findCallId(transaction.callId);

		if (callKey > 0) {
			SQLiteDatabase db = CacheDatabase.getInstance(context)
					.getWritableDatabase();

			// get all the tags currently saved locally to find the diff
			// between
			// saved locally and saved on the server
			Cursor result_set = db.query("tags", HighlightColumns.columns,
					"call_id = ?", new String[] { callKey.toString() }, null,
					null, null, null);

			JSONArray tagsObjectArray = parseTagDetails();
			JSONArray tagsNeedToBeAdded = new JSONArray();

			Integer tagsFromServerCount = 0;
			Integer deleteTagCount = 0;
			Integer addTagCount = 0;

			// Sized to the number of local rows, the most that can be marked; unused slots stay
			// null and deleteTags skips them.
			Long[] idForDelete = new Long[result_set.getCount()];

			// keep track of the entries that already exist locally, so only
			// the missing ones from the server array get added
			JSONArray tagsFromServer = new JSONArray();

			if (tagsObjectArray != null) {

				if (result_set.moveToFirst()) {

					/*
					 * 1- we loop through the list of the tags saved locally, and
					 * see which ones exist on the server 2- if they exist, we
					 * add them to an array (tagsFromServer) so we can check
					 * later which one need to be added 3- if not, we'll remove
					 * the record locally.
					 */
					do {
						String tagText = result_set.getString(result_set
								.getColumnIndex("text"));

						if (containsTag(tagsObjectArray, tagText)) {
							AppLogger.debug("Tag already exists in table: "
									+ tagText);
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("text", tagText);
								tagsFromServer.put(tagsFromServerCount,
										jsonObject);

								tagsFromServerCount++;
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {

							// we mark entry for deletion here
							idForDelete[deleteTagCount] = result_set
									.getLong(result_set
											.getColumnIndex("_id"));

							deleteTagCount++;
							AppLogger.debug("Need to delete tag: " + tagText);
						}

					} while (result_set.moveToNext());

					// now check with the array of nodes sent from the server,
					// if something local does not exist, then we add it
					for (int i = 0; i < tagsObjectArray.length(); i++) {
						try {
							JSONObject t = tagsObjectArray.getJSONObject(i);

							String text = t.getString("text");

							// Example: payload [A, B, C] with local [B, X]: X is marked for
							// deletion, tagsFromServer holds B, and A and C are queued at indexes
							// 0 and 2.
							if (containsTag(tagsFromServer, text) == false) {

								// note down the entries that we want to add
								// later on
								tagsNeedToBeAdded.put(i, t);

								addTagCount++;
								AppLogger.debug("Need to add tag: " + text);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					if (addTagCount > 0) {
						result = insertTags(tagsNeedToBeAdded);
					}

					// Deletion runs after insertion, so when both happen the result is the row
					// count of the last delete rather than an insert row id.
					if (deleteTagCount > 0) {
						result = deleteTags(idForDelete);
					}

					// Returns 1 when the local tags and the payload already agree, a positive
					// result with no writes.
					if (addTagCount.equals(0) && deleteTagCount.equals(0)) {
						AppLogger
								.debug("Nothing has changed, nothing to do, settings result to 1 so we don't fail");
						result = 1L;

					}

				} else {

					if (tagsObjectArray.length() > 0) {
						AppLogger
								.debug("No entries found, will create new ones");
						// With no local tags for the call, the whole payload array is inserted.
						result = insertTags(tagsObjectArray);
					}else {
						AppLogger.debug("No tags found");
						result = 1L;
					}

				}

			}
			result_set.close();

		} else {
			AppLogger
					.error("Unable to find the call to set tags for, call client_id:"
							+ transaction.callId);
		}

		AppLogger.logEnd();
		return result;
	}

	/**
	 * Stores the context and payload in fields before dispatch, because the private handlers read
	 * them instead of taking parameters. An unknown action is reported and returns 0.
	 */
	@Override
	public Long handleTransaction(Context context,
			TransactionSyncPayload transaction) {
		AppLogger.logStartDebug();

		this.context = context;
		this.transaction = transaction;

		Long result = 0L;

		switch (transaction.action) {

		case "setCallTags":
            result = replaceTags();
			break;

		case "addCallTags":
			result = addMissingTags();
			break;

		default:
			AppLogger
					.reportError("Undefined action: " + transaction.action);
			break;
		}

		AppLogger.logEnd();
		return result;
	}

	public void syncCallTags(Long callId, String callUniqueIdentifier) {
		AppLogger.logStartDebug();

		// Requires a positive local call key and a non-blank client identifier; otherwise only an
		// error is logged.
		if (callId != null && callId > 0 && callUniqueIdentifier != null && callUniqueIdentifier.trim().equals("") == false) {

			Cursor cursor = getTagsForCall(callId);
			try {
				
				JSONObject obj = new JSONObject();
				obj.put("call_id", callUniqueIdentifier);

				JSONArray transactionTagArray = new JSONArray();

				// moveToNext from the starting position visits every row, so a call with no tags
				// sends an empty tags array.
				while (cursor.moveToNext()) {
					JSONObject tagObj = new JSONObject();

					tagObj.put("text", cursor.getString(cursor
							.getColumnIndex("text")));
					tagObj.put("color", cursor.getString(cursor
							.getColumnIndex("color")));
					transactionTagArray.put(tagObj);
				}

				// The payload takes the object shape that parseTagDetails reads through its "tags"
				// member.
				obj.put("tags", transactionTagArray);

				// save the tag details

				TransactionSyncPayload entry = new TransactionSyncPayload();
				entry.callId = callUniqueIdentifier;
				entry.type = "tag";
				entry.action = "setCallTags";
				entry.transactionDetails = obj.toString();

				AppLogger.debug("transaction_details="
						+ entry.transactionDetails);
				// The entry is saved first, then processed, and only then is a sync requested.
				CacheSyncAdapter.saveTransactionEntry(context, entry);

				CacheSyncAdapter.processTransaction(context, entry);

				CacheSyncAdapter.requestManualSync(context);
			} catch (JSONException e) {
				AppLogger.logException(e);
			}

			// Closed after the try block, so the cursor is released also when building the JSON
			// threw.
			cursor.close();
		} else {
			AppLogger.error("Either call_id or call_client_id are invalid, call_id="+callId+" call_client_id="+callUniqueIdentifier);
		}

		AppLogger.logEnd();
	}

	/**
	 * Groups all tag rows by text and returns the ten most used texts with their counts, most used
	 * first; the _id column comes from one row in each group.
	 */
	public Cursor getPopularTags() {
		AppLogger.logStartDebug();

		database = CacheDatabase.getInstance(context).getReadableDatabase();
		Cursor results = database
				.query("tags",
				new String[] { "_id", "text",
						"COUNT(_id) AS tag_count" },
				null,
						null, "text", null, "tag_count DESC", "10");

		AppLogger.logEnd();

		return results;
	}

	/**
	 * Return true if jArray contains a JSONObject with key "text" and
	 * value sLookFor
	 * 
	 * @param jArray
	 * @param sLookFor
	 * @return
	 */
	private boolean containsTag(JSONArray jArray, String sLookFor) {
		// optString yields an empty string for entries without "text", so those match only an
		// empty search text; comparison is exact and case-sensitive, and non-object entries are
		// skipped via the catch.
		for (int i = 0; i < jArray.length(); i++) {
			try {
				if (jArray.getJSONObject(i).optString("text")
						.equals(sLookFor)) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Deletes one row per non-null id, each in its own statement, and returns the row count of the
	 * last delete performed, or 0 when the array holds no ids.
	 */
	private Long deleteTags(Long[] entryIds) {
		AppLogger.logStartDebug();

		SQLiteDatabase database = CacheDatabase.getInstance(context)
				.getWritableDatabase();

		long result = 0;

		for (Long id : entryIds) {

			if (id != null) {
				AppLogger.debug("Deleting tag with primary key: " + id);

				long deleteCount = database.delete("tags",
						"_id = ?",
						new String[] { id.toString() });

				AppLogger.debug("Rows deleted: " + deleteCount);

				result = deleteCount;
			}

		}
		AppLogger.logEnd();

		return result;
	}

	/**
	 * Inserts each payload element as a row for the payload's call, with optString giving an empty
	 * string for missing text or colour. The returned value is the row id of the last insert,
	 * which SQLiteDatabase.insert sets to -1 when that insert fails.
	 */
	private Long insertTags(JSONArray transactionTags) {
		AppLogger.logStartDebug();

		CallRepository callRepository = new CallRepository(context);

		Long callKey = callRepository.findCallId(transaction.callId);
		long result = 0;
		if (callKey > 0) {
			AppLogger.error(transactionTags.toString());
			AppLogger.debug("The call primary key is: " + callKey);

			SQLiteDatabase db = CacheDatabase.getInstance(context)
					.getWritableDatabase();

			for (int i = 0; i < transactionTags.length(); i++) {
				try {
					// Empty slots left by the index-keyed puts in the diff methods produce no row,
					// whether through this check or through the JSONException catch below.
					if(transactionTags.get(i)==null){
						continue;
					}
					
					JSONObject obj = transactionTags.getJSONObject(i);

					String text = obj.optString("text");

					AppLogger.debug("Adding tag: " + text);

					ContentValues values = new ContentValues();

					values.put("call_id", callKey);
					values.put("text", text);
					values.put("color",
							obj.optString("color"));

					try {

						// Each insert commits on its own, so a failure leaves earlier rows in
						// place.
						db.beginTransaction();
						result = db.insert("tags", null, values);
						db.setTransactionSuccessful();
					} catch (Exception e) {
						AppLogger
								.error("Exception thrown trying to save record to table:"
										+ e.getMessage());
						AppLogger.logException(e);
					} finally {
						db.endTransaction();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		else {
			AppLogger
					.error("Unable to find the call to set tags for, call client_id:"
							+ transaction.callId);
		}

		AppLogger.logEnd();
		return result;
	}

	/**
	 * 
	 * @return The list of tags
	 */
	public Cursor getAllTags() {
		AppLogger.logStartDebug();

		// GROUP BY text returns each distinct tag text once, alphabetically, with the _id and
		// color of one of its rows; the caller closes the cursor.
		String sql="SELECT _id, text, color"
				+ " FROM tags"
				+" GROUP BY text"
				+ " ORDER BY text;";
        database = CacheDatabase.getInstance(context).getReadableDatabase();
		Cursor c = database.rawQuery(sql, null);
		
		AppLogger.logEnd();
		return c;
	}

    /**
     * Returns every tag row for one local call key; callKey must be non-null, and the caller
     * closes the cursor.
     */
    public Cursor getTagsForCall(Long callKey) {
        AppLogger.logStartDebug();
        Cursor result = null;

        database = CacheDatabase.getInstance(context).getReadableDatabase();
        result = database.query("tags", HighlightColumns.columns,
                "call_id = ?", new String[] { callKey.toString() }, null, null, null,
                null);

        AppLogger.logEnd();
        return result;

    }

	/**
	 * Both the row id and the call key must match, so an id belonging to another call deletes
	 * nothing; observers of the tags provider are notified even when no row was removed.
	 */
	public void deleteTag(Long assignedTagId, Long callId) {
		AppLogger.logStartDebug();

        SQLiteDatabase database = CacheDatabase.getInstance(context)
                .getWritableDatabase();

		AppLogger.debug("Deleting tag with primary key="+assignedTagId+" call_id="+callId);

        String whereClause = "_id = ? AND call_id = ?";

        AppLogger.debug("SQL WHERE clause: " + whereClause);

        long deleteCount = database.delete("tags", whereClause,
				new String[] { assignedTagId.toString(),	callId.toString() });

		AppLogger.debug("Rows deleted: " + deleteCount);

        ContentResolver cr = context.getApplicationContext().getContentResolver();
        cr.notifyChange(TagsProvider.CONTENT_URI, null);

        AppLogger.logEnd();
	}
	
	/**
	 * Reports whether this call already has a tag with exactly this text; addTag uses it to avoid
	 * duplicate texts on a call.
	 */
	private Boolean tagExists(String text, Long call_id) {
		AppLogger.logStartDebug();
		Boolean result = false;

		SQLiteDatabase db = CacheDatabase.getInstance(context)
				.getReadableDatabase();

		Cursor mcursor = db.query(
				"tags",
				HighlightColumns.columns,
				"text = ? AND call_id = ?", new String[] { text, call_id.toString() },
				null, null, null, null);

		// check if tag already exist, if it does, we'll exit
		if (mcursor.getCount() > 0) {
			result = true;
			AppLogger.debug("Tag '" + text + "' already exists with call_id: " + call_id);
		} else {
			result = false;
			AppLogger.debug("Tag '" + text + "' not found with call_id: " + call_id);
		}

		AppLogger.logEnd();
		mcursor.close();

		return result;
	}

	/**
	 * Adds each object element through addTag, which skips texts the call already has; non-object
	 * elements are ignored, and an element missing "text" or "color" makes getString throw, is
	 * logged and skipped.
	 */
	public int addTagsFromArray(JSONArray tags, Long callKey) {
		int result=0;
		for (int i = 0; i < tags.length(); i++) {
			try {
                Object tagObj = tags.get(i);
                if(tagObj instanceof JSONObject) {
                    JSONObject tag = tags.getJSONObject(i);
                    addTag(tag.getString("text"), tag.getString("color"), callKey);
                }
			} catch (JSONException e) {
				AppLogger.error("Exception thrown getting tag: "+e.getMessage());
			}
		}


        return result;
	}

	
	public void addTag(String text, String color, Long callId) {
		AppLogger.logStartDebug();
		
		// Nothing is written, logged or notified when the text is already on the call.
		if (tagExists(text, callId) == false) {
			ContentResolver cr;

			long result = 0;

			SQLiteDatabase db = CacheDatabase.getInstance(context)
					.getWritableDatabase();

			cr = context.getApplicationContext().getContentResolver();
			AppLogger.debug("Adding tag '" + text+ "' to call_id=" + callId);
			ContentValues values = new ContentValues();
			values.put("call_id", callId);
			values.put("text", text);
			values.put("color", color);

			try {
				db.beginTransaction();
				try {
					// The SQLException is caught here, so the transaction still commits and the
					// change notification still fires when no row was added; result 0 then leads
					// to the warning below.
					result = db.insertOrThrow("tags", null, values);
				} catch (SQLException e) {
					AppLogger.error("SQLException"+e.getMessage());
					e.printStackTrace();
					result = 0;
				}

				cr.notifyChange(TagsProvider.CONTENT_URI, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				AppLogger
						.error("Exception thrown trying to save record to table:"
								+ e.getMessage());
				AppLogger.logException(e);
			} finally {
				db.endTransaction();
			}

			if (result > 0) {
				AppLogger.debug("Tag added to the database");

			} else {
				AppLogger
						.warn("Tag was not added to the database, something went wrong, check previous messages");
			}

		}

		
		AppLogger.logEnd();
		
		
	}

    /**
     * Internal use only, returns the tags available on the device excluding tags already on the call specified
     * @param callId the call whose tags are excluded
     * @param q optional prefix the tag text must start with, or null for no filter
     * @return cursor of text, color and tag_count ordered by usage
     */
	public Cursor getSuggestionsExcluding(Long callId, String q) {
		AppLogger.logStartDebug();
		Cursor result = null;
		
		// The call's own tag texts become the exclusion list, one bound argument each, stored at
		// the cursor's row position.
		Cursor c = this.getTagsForCall(callId);
		
		String[] selectionArgs = new String[c.getCount()];

		
		while(c.moveToNext()){
			selectionArgs[c.getPosition()] = c.getString(c.getColumnIndex("text"));
		}
		c.close();
		 
		// Example: with call tags "work" and "home" the placeholders read "?,?", giving text NOT
		// IN(?,?).
		StringBuilder  placeHolders = new StringBuilder ();
		 for (int i=0;i< selectionArgs.length;i++){ 
			 if(i>0){
				 placeHolders.append(",");
			}
			placeHolders.append("?"); 

		 }
		 
		 database = CacheDatabase.getInstance(context).getReadableDatabase();
		if(q==null){
			// Rows are grouped by text and ordered by how many rows use each text, most used
			// first.
			result = database
					.query("tags", new String[] {"text", "color", "COUNT(_id) AS tag_count" },
						"text NOT IN("+placeHolders.toString()+")", selectionArgs, "text",null, "tag_count DESC");  			
		}
		else{
			String[] selectionArgs1 = new String[selectionArgs.length+1];
		
			// the last argument is the prefix match for the LIKE clause
			for(int i=0;i<selectionArgs.length+1;i++){
				if(i<selectionArgs.length){
					selectionArgs1[i] = selectionArgs[i]; 
				}else{
					// With q "fo" the last argument is "fo%", so LIKE keeps texts starting with
					// "fo"; % and _ inside q keep their LIKE meaning.
					selectionArgs1[i] = q+"%"; 
				}
				
			}
			 
			result = database
					.query("tags", new String[] {"text", "color", "COUNT(_id) AS tag_count" },
						"text NOT IN("+placeHolders.toString()+") AND text LIKE ?", selectionArgs1, "text",null, "tag_count DESC"); 

		}

		AppLogger.logEnd();
		return result;
	}

	
	/**
	 * Only logs entry and exit.
	 */
	public void onStart() {
		AppLogger.logStartDebug();
	
		AppLogger.logEnd();
		
	}

}
