package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class SipReader {

	
	/**
	 * The cursor must be on a SipAddress data row. The address is copied as stored, with no
	 * normalisation.
	 */
	public static LabeledValue readSip(Context context, Cursor personCursor) {

		final String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		LabeledValue sip = new LabeledValue();
		
		String strSip = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.SipAddress.DATA1) );

		Integer iSipType = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.SipAddress.TYPE) );
		// For custom types the stored LABEL is used. Other types get a localised resource string.
		String strSipLabel = (String) CommonDataKinds.SipAddress.getTypeLabel( context.getResources(), iSipType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.SipAddress.LABEL) ) );

		Log.d(TAG, "SIP address    : " + strSip);
		Log.d(TAG, "SIP type       : " + iSipType);
		Log.d(TAG, "SIP type label : " + strSipLabel);
		
		sip.label = strSipLabel;
		sip.value = strSip;

		Log.d(TAG, "Finishing method");
		return sip;
	}
}
