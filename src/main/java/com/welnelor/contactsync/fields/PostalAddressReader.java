package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class PostalAddressReader {
	

	/**
	 * The cursor must already be on a StructuredPostal data row. Only DATA and the type label are
	 * copied, not the separate address parts.
	 */
	public static LabeledValue readPostalAddress(Context context, Cursor personCursor) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		LabeledValue address = new LabeledValue();
		
		String strAddress     = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA) );
		Integer iAddressType  = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE) );
		// getTypeLabel returns the stored LABEL text for custom types and a localised resource
		// string otherwise.
		String strAddressType = (String) CommonDataKinds.StructuredPostal.getTypeLabel( context.getResources(), iAddressType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL) ) );
		
		Log.d(TAG, "Address            : " + strAddress);
		Log.d(TAG, "Address type       : " + iAddressType);
		Log.d(TAG, "Address type label : " + strAddressType);
		
		address.label = strAddressType;
		address.value = strAddress;
		
		Log.d(TAG, "Finishing method");
		return address;
	}
}
