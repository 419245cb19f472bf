package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.Organization;

public class OrganizationReader {
	
	
	/**
	 * The cursor must be on an Organization data row. Each of the three columns may be null and is
	 * copied as read.
	 */
	public static Organization readOrganization(Context context, Cursor personCursor) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		Organization organization = new Organization();

		String strCompany = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Organization.COMPANY) );
		String strJobTitle = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Organization.TITLE) );
		String strDepartment = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Organization.DEPARTMENT) );

		Log.d(TAG, "Company    : " + strCompany);
		Log.d(TAG, "Title      : " + strJobTitle);
		Log.d(TAG, "Department : " + strDepartment);

		organization.company = strCompany;
		organization.department = strDepartment;
		organization.jobTitle   = strJobTitle;
		
		Log.d(TAG, "Finishing method");
		return organization;
	}
}
