package com.welnelor.contactsync.fields;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LabeledValue;

public class RelationReader {
	
	
	/**
	 * The cursor must be on a Relation data row. DATA1 holds the related person's name as entered.
	 */
	public static LabeledValue readRelation(Context context, Cursor personCursor) {

		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		LabeledValue relation = new LabeledValue();
		
		String strRelationName = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Relation.DATA1) );
		
		Integer iRelationType = personCursor.getInt( personCursor.getColumnIndex(CommonDataKinds.Relation.TYPE) );
		// For custom types the stored LABEL is used. Other types get a localised resource string.
		String strRelationLabel = (String) CommonDataKinds.Relation.getTypeLabel( context.getResources(), iRelationType,
				personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Relation.LABEL) ) );

		Log.d(TAG, "Relation name       : " + strRelationName);
		Log.d(TAG, "Relation type       : " + iRelationType);
		Log.d(TAG, "Relation type label : " + strRelationLabel);
		
		relation.label = strRelationLabel;
		relation.value = strRelationName;

		Log.d(TAG, "Finishing method");
		return relation;
	}
}
