package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class NicknameReader {

	
	/**
	 * The cursor must be on a Nickname data row. Labels come from getNicknameLabel, not from the
	 * platform's localised strings.
	 */
	public static LabeledValue readNickname(Context context, Cursor personCursor) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
			
		LabeledValue nickname = new LabeledValue();
		
		String strNickname = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Nickname.DATA1) );
		Integer iNickType = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.Nickname.TYPE) );
		
		String strNickLabel = getNicknameLabel( iNickType, 
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Nickname.LABEL) ) );
		
		Log.d(TAG, "Nickname            : " + strNickname);
		Log.d(TAG, "Nickname type       : " + iNickType);
		Log.d(TAG, "Nickname type label : " + strNickLabel);
		
		nickname.label = strNickLabel;
		nickname.value = strNickname;
		
		Log.d(TAG, "Finishing method");
		return nickname;
	}
	
	
	/**
	 * Maps the type to a fixed English label. TYPE_CUSTOM returns the stored label, which may be
	 * null. Any unlisted type returns the empty string.
	 */
	private static String getNicknameLabel(Integer nicknameType, String nicknameName) {
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		String strNickLabel = "";
		
		// Unboxing cannot fail here because readNickname always passes a value taken from getInt.
		switch (nicknameType) {
			case CommonDataKinds.Nickname.TYPE_CUSTOM :
				strNickLabel = nicknameName;
				break;
			case CommonDataKinds.Nickname.TYPE_DEFAULT :
				strNickLabel = "Default";
				break;
			case CommonDataKinds.Nickname.TYPE_INITIALS :
				// Initials are labelled as "Other"
			case CommonDataKinds.Nickname.TYPE_OTHER_NAME :
				strNickLabel = "Other";
				break;
			case CommonDataKinds.Nickname.TYPE_MAIDEN_NAME :
				strNickLabel = "Maiden";
				break;
			case CommonDataKinds.Nickname.TYPE_SHORT_NAME :
				strNickLabel = "Short";
				break;
		}
		
		Log.d(TAG, "Finishing method");
		return strNickLabel;
	}
}
