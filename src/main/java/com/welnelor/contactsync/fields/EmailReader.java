package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class EmailReader {
	
	
	/**
	 * The cursor must be on an Email data row. The address is copied as stored, with no
	 * validation.
	 */
	public static LabeledValue readEmail(Context context, Cursor personCursor) {

		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		LabeledValue email = new LabeledValue();
		
		String strEmail = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Email.DATA1) );
		Log.d(TAG, "Email Address       : " + strEmail);
		
		Integer iType     = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.Email.TYPE) );
		// For custom types the stored LABEL is used. Other types get a localised resource string.
		String strType = (String) CommonDataKinds.Email.getTypeLabel( context.getResources(), iType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Email.LABEL) ) );
		Log.d(TAG, "Email address type  : " + iType);
		Log.d(TAG, "Email address label : " + strType);
		
		email.label = strType;
		email.value = strEmail;
		
		Log.d(TAG, "Finishing method");
		return email;
	}
}
