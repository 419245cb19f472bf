package com.welnelor.contactsync.fields;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Base64;
import android.util.Log;

import com.welnelor.contactsync.MethodNames;
import com.welnelor.payload.LinkedAccount;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoReader {


	/**
	 * The thumbnail and the high-resolution photo are read independently. Either result stays null
	 * when its column is null.
	 */
	public static LinkedAccount readPhoto(Context context, Cursor personCursor) {

		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		
		LinkedAccount photo = new LinkedAccount();

		String strThumbBase64 = null;
		String strHighResPhotoBase64 = null;
		
		byte[] strThumbnail = personCursor.getBlob( personCursor.getColumnIndex(CommonDataKinds.Photo.PHOTO) );
		if (strThumbnail != null) {
			// NO_WRAP keeps the base64 text on one line, with no inserted newlines.
			strThumbBase64 = Base64.encodeToString(strThumbnail, Base64.NO_WRAP);
			Log.d(TAG, "Thumbnail size (base64)     : "+strThumbBase64.length());
		}
		
		String strHighResPhotoId = personCursor.getString( personCursor.getColumnIndex(CommonDataKinds.Photo.PHOTO_FILE_ID) );
		if (strHighResPhotoId != null) {
			try {
				// A PHOTO_FILE_ID that is not a number is logged and skipped, and the
				// high-resolution field stays null.
				byte[] bPhoto = readPhotoBytes( context, Long.valueOf(strHighResPhotoId) );
				strHighResPhotoBase64 = Base64.encodeToString(bPhoto, Base64.NO_WRAP);
				Log.d(TAG, "Highres photo file ID       : "+strHighResPhotoId);
				Log.d(TAG, "Highres photo size (base64) : "+strHighResPhotoBase64.length());
			} catch ( NumberFormatException nfe ) {
				Log.e(TAG, nfe.getMessage());
			}
		}

		photo.type = strThumbBase64;
		photo.handle = strHighResPhotoBase64;
		
		Log.d(TAG, "Finishing method");
		return photo;
	}
	

	/**
	 * Returns whatever was read before an error. A photo that cannot be opened gives an empty
	 * array, never null.
	 */
	private static byte[] readPhotoBytes( Context context, Long photoId ) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		InputStream is = openDisplayPhotoStream( context, photoId );
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int numRead = 0;
		// Reads in 16 KB chunks, but the whole photo is still held in memory.
		byte[] data = new byte[16384];
		
		try {
			while ((numRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, numRead);
			}
			buffer.flush();
		} catch (IOException iox) {
			Log.e(TAG, "Exception while trying to load contact photo: "+iox.toString());
		} catch (NullPointerException npe) {
			// openDisplayPhotoStream returns null when the file cannot be opened. The
			// NullPointerException from is.read lands here.
			Log.w(TAG, "InputStream was null trying to load contact photo: "+npe.toString());
		}
		
		Log.d(TAG, "Finishing method");
		return buffer.toByteArray();
	}
	
	
	/**
	 * Returns null if the descriptor cannot be opened or the provider returns none.
	 */
	private static InputStream openDisplayPhotoStream(Context context, long photoId) {
		
		String TAG = MethodNames.currentMethodName();
		Log.d(TAG, "Starting method");
		
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoId);
		FileInputStream iStream = null;
		AssetFileDescriptor fd = null;
		
		try {
			fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
			if (fd != null)
				iStream = fd.createInputStream();
		} catch (IOException iox) {
			Log.e(TAG, "Exception while trying to load contact photo: "+iox.toString());
		}
		
		Log.d(TAG, "Finishing method");
		return iStream;
	}
}
