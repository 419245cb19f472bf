package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.Note;

public class NoteReader {
	
	
	/**
	 * A note has no type or label, so only the text from DATA1 is copied. It may be null.
	 */
	public static Note readNote(Context context, Cursor personCursor) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		Note note = new Note();
		
		String strNoteText = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Note.DATA1) );
		Log.d(TAG, "Note : " + strNoteText);
		
		note.text = strNoteText;
		
		Log.d(TAG, "Finishing method");
		return note;
	}
}
