package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class WebsiteReader {

	/**
	 * The cursor must be on a Website data row. Labels come from getWebsiteLabel, not from the
	 * platform's localised strings.
	 */
	public static LabeledValue readWebsite(Context context, Cursor personCursor) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		LabeledValue website = new LabeledValue();
		
		String strWebsite = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Website.DATA1) );
			
		Integer iWebType = personCursor.getInt(
				personCursor.getColumnIndex(CommonDataKinds.Website.TYPE) );
		String strWebType = getWebsiteLabel( iWebType,  
				personCursor.getString(
						personCursor.getColumnIndex(CommonDataKinds.Website.LABEL)));
		
		Log.d(TAG, "Website            : " + strWebsite);
		Log.d(TAG, "Website type       : " + iWebType);
		Log.d(TAG, "Website type label : " + strWebType);
		
		website.label = strWebType;
		website.value = strWebsite;
		
		Log.d(TAG, "Finishing method");
		return website;
	}
	
	
	/**
	 * Maps the type to a fixed English label. TYPE_CUSTOM returns the stored label, which may be
	 * null. Any unlisted type returns the empty string.
	 */
	private static String getWebsiteLabel(Integer websiteType, String websiteName) {
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		String strWebLabel = "";
		
		// Unboxing cannot fail here because readWebsite always passes a value taken from getInt.
		switch (websiteType) {
			case CommonDataKinds.Website.TYPE_BLOG :
				strWebLabel = "Blog";
				break;
			case CommonDataKinds.Website.TYPE_CUSTOM :
				strWebLabel = websiteName;
				break;
			case CommonDataKinds.Website.TYPE_FTP :
				strWebLabel = "FTP";
				break;
			case CommonDataKinds.Website.TYPE_HOME :
				strWebLabel = "Home";
				break;
			case CommonDataKinds.Website.TYPE_HOMEPAGE :
				strWebLabel = "Homepage";
				break;
			case CommonDataKinds.Website.TYPE_OTHER :
				strWebLabel = "Other";
				break;
			case CommonDataKinds.Website.TYPE_PROFILE :
				strWebLabel = "Profile";
				break;
			case CommonDataKinds.Website.TYPE_WORK :
				strWebLabel = "Work";
				break;
		}
		
		Log.d(TAG, "Finishing method");
		return strWebLabel;
	}
}
