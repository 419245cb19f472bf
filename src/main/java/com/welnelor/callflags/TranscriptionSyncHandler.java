/*
 * Stores and reads call transcriptions in the local transcriptions table. saveTranscription strips
 * a marker prefix, inserts the row, then marks the call's transcription status complete and
 * notifies the transcriptions provider; getTranscription loads a call's text and passes it through
 * resolveErrorText, which swaps fixed error markers for localized messages. handleTransaction does
 * no work and returns null.
 */
package com.welnelor.callflags;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.R;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.providers.TranscriptionsProvider;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TranscriptionSyncHandler implements TransactionHandler {

	private Context context;
	 /**
	  * Reopened by each read or write method before use.
	  */
	 private SQLiteDatabase database;
	/**
	 * Marker prefix that is removed from the transcription text before it is
	 * stored
	 */
	public static String TRANSCRIPTION_PREFIX = "$_TRANSCRIPTION\n";

	public TranscriptionSyncHandler(Context context) {
		this.context = context;
	}

	public String getTranscription(Long callId) {
		AppLogger.logStartDebug();

		String result=null;
		
		database = CacheDatabase.getInstance(context)
				.getReadableDatabase();
		// When a call has more than one transcription row, only the first row the cursor returns
		// is used.
		Cursor cursor = database.rawQuery(
				"SELECT a.text "
				+ "FROM transcriptions a  "
				+ "WHERE a.call_id = ? ",
					new String[] { callId.toString() });
		AppLogger.debug("Records returned: " + cursor.getCount());
		// With no row the method returns null.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			result = cursor.getString(cursor.getColumnIndex("text"));
			result = resolveErrorText(result);
			AppLogger.debug("Transcription loaded: " + result);
		}
		
		cursor.close();
		AppLogger.logEnd();
		return result;
	}

	/**
	 * Expects call_id, client_id and text in the given values. The status update and notification
	 * happen only after a positive row id, so a failed insert leaves the call's status as it was.
	 */
	public Long saveTranscription(ContentValues transcription) {
		Long result = 0L;

		try {

			database = CacheDatabase.getInstance(context)
					.getWritableDatabase();
			database.beginTransaction();

			ContentValues values = new ContentValues();

			values.put("call_id",
					transcription.getAsLong("call_id"));
			values.put("client_id",
                    transcription.getAsString("client_id"));
			values.put("text",
					AppUtils.removePrefix(TRANSCRIPTION_PREFIX,transcription.getAsString("text")));

			result = database.insert("transcriptions", null, values);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			AppLogger.error("Exception thrown trying to save record to table:"
					+ e.getMessage());
			AppLogger.logException(e);
		} finally {
			database.endTransaction();
		}

		if (result > 0) {
			new CallRepository(context).setTranscriptionStatus(transcription
							.getAsLong("call_id"),
					CallRepository.TRANSCRIPTION_COMPLETE);

			ContentResolver cr = context.getApplicationContext()
					.getContentResolver();
			cr.notifyChange(TranscriptionsProvider.CONTENT_URI, null);
		}

		return result;
	}

	/**
	 * Filters the transcription to ensure system errors like no speech detected
	 * and error are replaced with the localized messages
	 * 
	 */

	protected String resolveErrorText(String originalText) {

		// Rebuilt on every call from string resources, so the messages come from the context's
		// current resources.
		Map<String, String> errorTexts = new HashMap<String, String>();

		errorTexts.put("[NO_SPEECH_DETECTED]", context.getResources()
				.getString(R.string.transcription_no_speech_detected));
		errorTexts.put("[ERROR]",
				context.getResources().getString(R.string.transcription_error));

		String newText = originalText;

		Iterator entries = errorTexts.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry thisEntry = (Map.Entry) entries.next();

			// Only an exact whole-text match is replaced; text that merely contains a marker is
			// returned unchanged, and originalText must be non-null.
			if (originalText.equals(thisEntry.getKey().toString())) {
				newText = thisEntry.getValue().toString();
			}

		}
		AppLogger.debug("parseTranscriptionErrors() Returning transcription text: "
				+ newText);

		return newText;

	}

	@Override
	public Long handleTransaction(Context context,
			TransactionSyncPayload transaction) {
		// Returns null rather than a result; transcription transactions are not processed here.
		return null;
	}

}
