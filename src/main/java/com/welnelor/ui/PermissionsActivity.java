/*
 * Asks for the phone, contacts, account, location and call-log permissions, then sends the user
 * onward. The button calls requestPhonePermissions. When the result for request code 6 arrives,
 * onRequestPermissionsResult opens MainActivity or ImportingActivity if AuthPreferences already
 * has a device phone number, and otherwise opens NumberActivity. The from_login extra chooses
 * between the login and import flows. Static helpers let other screens check for missing phone
 * permissions, check storage, audio and overlay access, and request the storage set.
 */
package com.welnelor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.ui.connectors.UpdatePhoneNumberTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends BaseActivity {

	Context context;
	Activity activity;
	/**
	 * Extras kept from onCreate for the result callback, which reads from_login to choose the
	 * flow.
	 */
	Bundle bundle;

	/**
	 * Request code 6 is what onRequestPermissionsResult matches. Keep this list in step with
	 * lacksPhonePermissions.
	 */
	private void requestPhonePermissions() {
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.CALL_PHONE);
		permissions.add(Manifest.permission.READ_CONTACTS);
		permissions.add(Manifest.permission.GET_ACCOUNTS);
		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		permissions.add(Manifest.permission.READ_CALL_LOG);
		// READ_PHONE_NUMBERS exists only from API 26.
		if (Build.VERSION.SDK_INT >= 26) {
			permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
		}
		ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 6);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logSelectContent(this, R.id.permissionsContainer, R.string.firebase_permissions, R.string.firebase_submit);
		setContentView(R.layout.activity_permissions);
		final Intent importIntent = new Intent(PermissionsActivity.this, ImportingActivity.class);
		final Intent loginIntent = new Intent(PermissionsActivity.this, NewAccountLandingActivity.class);
		final Intent mainIntent = new Intent(PermissionsActivity.this, MainActivity.class);
		activity = this;
		// Configuration is loaded with the application context before the extras are read or the
		// button is wired.
		AppUtils.loadConfig(getApplicationContext());
		context = this.getApplicationContext();
		bundle = getIntent().getExtras();

		TextView permissionsButton = findViewById(R.id.permissionsButton);
		permissionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                requestPhonePermissions();
			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is not read, so the routing runs the same way whether the user granted or
		// denied the permissions.
		if (requestCode==6) {
			if (bundle != null && (bundle.getBoolean("from_login"))) {
				AuthPreferences settings = new AuthPreferences(getApplicationContext());
				// A number read from the device is stored with setNumber and sent by
				// UpdatePhoneNumberTask, so the user skips NumberActivity.
				if (settings.hasPhoneNumber()){
					String deviceNumber = settings.getPhoneNumber();
					AppLogger.debug("Device phone number is available: " + deviceNumber);
					settings.setNumber(deviceNumber);
					new UpdatePhoneNumberTask(activity).execute();
					Intent intent = new Intent(PermissionsActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
				}else {
					// No import extra is set, so NumberActivity goes to MainActivity after the
					// number is entered.
					Intent intent = new Intent(PermissionsActivity.this, NumberActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
				}
			}else{
				AuthPreferences settings = new AuthPreferences(context);
				if (settings.hasPhoneNumber()){
					String deviceNumber = settings.getPhoneNumber();
					AppLogger.debug("Device phone number is available: " + deviceNumber);
					settings.setNumber(deviceNumber);
					new UpdatePhoneNumberTask(activity).execute();
					// Starting ImportingActivity is posted through runOnUiThread, after
					// UpdatePhoneNumberTask has been started.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Intent intent1 = new Intent(PermissionsActivity.this, ImportingActivity.class);
							intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							activity.startActivity(intent1);
						}
					});
				}else {
					Intent intent = new Intent(PermissionsActivity.this, NumberActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// import=true makes NumberActivity continue to ImportingActivity and pass the
					// flag on to CountryActivity.
					intent.putExtra("import", true);
					activity.startActivity(intent);
				}
			}
		}
	}

	// True when at least one of the phone permissions is still missing.
	public static boolean lacksPhonePermissions(Context context){
		AppLogger.logStartDebug();
		Boolean lacksPermissions;
		// The || chain stops at the first missing permission. Before API 26 the last clause is
		// false, so READ_PHONE_NUMBERS is not needed there.
		lacksPermissions = ((ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) ||
				((Build.VERSION.SDK_INT >= 26) &&
						(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)));
		AppLogger.logEnd();
		return(lacksPermissions);
	}

	// True when storage, audio and (from API 23) overlay permissions are all granted.
	public static boolean hasStorageAndOverlayPermissions(Context context){
		AppLogger.logStartDebug();
		Boolean hasPermissions;
		if (Build.VERSION.SDK_INT >= 23) {
			// True only when none of the checks fail. Overlay access is checked only from API 23,
			// where Settings.canDrawOverlays exists.
			hasPermissions =
					!((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
							(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
							(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
							!(Settings.canDrawOverlays(context)));
		}else{
			hasPermissions =
					!((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
							(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
							(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED));
		}
		AppLogger.logEnd();
		return(hasPermissions);
	}

	public static void requestStoragePermissions(Activity activity){
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissions.add(Manifest.permission.RECORD_AUDIO);
		if (Build.VERSION.SDK_INT >= 23){
			if(!Settings.canDrawOverlays(activity)){
				// Overlay access is not a runtime permission, so the system settings screen for
				// this package is opened. The code does not wait for it before requesting the
				// runtime permissions.
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
				activity.startActivity(intent);
			}
		}
		// This uses request code 6, the same code the phone request uses. If the activity passed
		// in is a PermissionsActivity, its onRequestPermissionsResult routes on this result too.
		ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), 6);
	}

}
