package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.welnelor.payload.LabeledValue;

public class PhoneReader {
	
	/**
	 * Return a labeled phone number from the provided Cursor object
	 * @param context The Android context required to extract the phone type from the labels
	 * @param personCursor cursor positioned on a phone data row
	 * @return The labeled, normalised phone number
	 */
	public static LabeledValue readPhone(Context context, Cursor personCursor) {
		
		// A fixed tag is used here instead of MethodNames, so this reader's log lines share one
		// tag.
		final String TAG = "WELNELOR_PhoneNumberHelper";
		Log.d(TAG, "Starting method getPhoneRecord");
		
		LabeledValue phoneRecord = new LabeledValue();
		
		/*
		 * Phone numbers may be stored with locale specific formatting.
		 * Here we ask the helper tools to create a number without this formatting.
		 */
		String strNumber = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER) );
		// Strips locale formatting, e.g. "(020) 7946-0000" becomes "02079460000". Only the
		// normalised form is stored; the raw number is just logged.
		String strNormalizedNumber = PhoneNumberUtils.normalizeNumber(strNumber);
		
		Log.d(TAG, "Phone number            : "+strNumber);
		Log.d(TAG, "Normalised phone number : "+strNormalizedNumber);
			
		Integer iNumType = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.Phone.TYPE) );
		// For custom types the stored LABEL is used. Other types get a localised resource string.
		String strNumLabel = (String) CommonDataKinds.Phone.getTypeLabel( context.getResources(), iNumType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Phone.LABEL) ) );
		Log.d(TAG, "Phone number is of type : "+iNumType);
		Log.d(TAG, "Phone number type label : "+strNumLabel);
					
		phoneRecord.label = strNumLabel;
		phoneRecord.value = strNormalizedNumber;
			
		Log.d(TAG, "Finishing method getPhoneRecord");
		return phoneRecord;
	}
}
