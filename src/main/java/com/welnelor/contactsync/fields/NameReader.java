package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.StructuredName;

public class NameReader {


	/**
	 * The cursor must be on a StructuredName data row. Any name part the contact lacks is read as
	 * null and copied as null.
	 */
	public static StructuredName readName(Context context, Cursor personCursor) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
	
		StructuredName structName = new StructuredName();
		
		// All six parts are read and logged before any are assigned, so the log shows the raw
		// column values.
		String strDisplayName = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME) );
		String strGivenName   = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME) );
		String strFamilyName  = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME) );
		String strPrefix      = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredName.PREFIX) );
		String strMiddleName  = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME) );
		String strSuffix      = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX) );
		
		Log.d(TAG, "Display name : " + strDisplayName);
		Log.d(TAG, "Given name   : " + strGivenName);
		Log.d(TAG, "Family name  : " + strFamilyName);
		Log.d(TAG, "Prefix       : " + strPrefix);
		Log.d(TAG, "Middle name  : " + strMiddleName);
		Log.d(TAG, "Suffix       : " + strSuffix);
		
		structName.displayName  = strDisplayName;
		structName.givenName    = strGivenName;
		structName.familyName   = strFamilyName;
		structName.prefix       = strPrefix;
		structName.middleName   = strMiddleName;
		structName.suffix       = strSuffix;
		
		Log.d(TAG, "Finishing method");
		return structName;
	}
}
