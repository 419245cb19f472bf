package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class ImReader {


	public static LabeledValue readIm(Context context, Cursor personCursor) {

		final String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");

		LabeledValue im = new LabeledValue();
		
		final String strIm = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Im.DATA1) );

		// IM rows are labelled by PROTOCOL rather than TYPE. CUSTOM_PROTOCOL supplies the label
		// text when the protocol is custom.
		final Integer iType     = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.Im.PROTOCOL) );
		final String strType = (String) CommonDataKinds.Im.getProtocolLabel( context.getResources(), iType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Im.CUSTOM_PROTOCOL) ) );	


		Log.d(TAG, "IM username   : " + strIm);
		Log.d(TAG, "IM type       : " + iType);
		Log.d(TAG, "IM type label : " + strType);

		im.label = strType;
		im.value = strIm;
		
		Log.d(TAG, "Finishing method");
		return im;
	}
}
