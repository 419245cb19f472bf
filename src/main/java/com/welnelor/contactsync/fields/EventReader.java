package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class EventReader {
	
	
	/**
	 * The cursor must be on an Event data row. The date in DATA1 is passed on as stored, without
	 * parsing.
	 */
	public static LabeledValue readEvent(Context context, Cursor personCursor) {

		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		LabeledValue event = new LabeledValue();
		
		String strEvent = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Event.DATA1) );
		Integer iType     = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.Event.TYPE) );

		// For custom types the stored LABEL is used. Other types get a localised resource string.
		String strType = (String) CommonDataKinds.Event.getTypeLabel( context.getResources(), iType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Event.LABEL) ) );
		
		Log.d(TAG, "Event date       : " + strEvent);
		Log.d(TAG, "Event type       : " + iType);
		Log.d(TAG, "Event type label : " + strType);
		
		event.label = strType;
		event.value = strEvent;
		
		Log.d(TAG, "Finishing method");
		return event;
	}
}
