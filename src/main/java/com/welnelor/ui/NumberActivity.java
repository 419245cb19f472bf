/*
 * Lets the user enter or confirm their phone number and stores it in E.164 form. onCreate picks a
 * country from a country_iso extra, else the SIM country, else the device country, else a fixed
 * fallback. It then uses the matching country_codes entry to show the dial code and flag and to
 * strip that code from the stored number. The enter button formats the typed number with
 * PhoneNumberUtils, falling back to composeFullNumber. It then saves the number, starts
 * UpdatePhoneNumberTask and opens ImportingActivity or MainActivity according to the import and
 * action_profile extras. The country row opens CountryActivity.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.ui.connectors.UpdatePhoneNumberTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class NumberActivity extends AppCompatActivity {
	InputMethodManager inputMethod;
	Intent mainIntent;
	Intent importIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setCurrentScreen(this, R.string.firebase_set_number);
		AppLogger.logStartDebug();
		setContentView(R.layout.activity_number);
		AuthPreferences settings = new AuthPreferences(getApplicationContext());
		Bundle bundle = getIntent().getExtras();
		mainIntent = new Intent(NumberActivity.this, MainActivity.class);
		// The clear-task flags remove this screen and the screens beneath it once the next screen
		// opens, so Back does not return here.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		importIntent = new Intent(NumberActivity.this, ImportingActivity.class);
		importIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		Context appContext = this.getApplicationContext();
        // These are single-element arrays so the click listeners can read values set after this
        // point while each variable stays effectively final.
        final String[] fullCountryCode = {""};
        final String[] countryISO = {""};
		final TextView phoneNumberEntry = findViewById(R.id.phoneNumberEntry);
		TextView countryCode = findViewById(R.id.countryCode);
		// Each entry is split on commas. Field 0 is compared with the device country, field 1 is
		// the dial code that is shown, and field 2 is the ISO code compared with the SIM or extra.
		// The same index picks the flag from country_flags, so both arrays must keep the same
		// order.
		final String[] countryCodes = getResources().getStringArray(R.array.country_codes);
		int countryCodeIndex = 0;
		TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountry = "";
		// Used for the flag only when no entry matches the chosen country.
		int defaultCountryIndex = 81;
		String defaultCountryCode = "";
		if (tm != null) {
			simCountry = tm.getSimCountryIso();
		}
		// getSimCountryIso gives a lower-case code, so it is upper-cased to match field 2. The
		// dial code is filled in later by the matching loop.
		if (!simCountry.equals("")){
			simCountry = simCountry.toUpperCase();
			defaultCountryCode = "";
		}else{
			String deviceCountry = DeviceInfo.getDeviceCountry();
			// The loop has no break, so if several entries share the device country, the last one
			// wins.
			for (String code : countryCodes){
				String[] codeSplit = code.split(",");
				if (codeSplit[0].equals(deviceCountry)){
					simCountry = codeSplit[2];
					defaultCountryCode = codeSplit[1];
				}
			}
			if (simCountry.equals("")){
				simCountry = "IE";
				defaultCountryCode = "+353";
			}
		}
		// An explicit country_iso extra overrides the SIM or device guess. countryCodeIndex counts
		// every entry, so defaultCountryIndex ends at the position of the last match.
		if (bundle != null && bundle.getString("country_iso" ) != null){
			countryISO[0] = bundle.getString("country_iso");
			bundle.remove("country_iso");
			for (String code : countryCodes) {
				String[] codeSplit = code.split(",");
				if (codeSplit[2].equals(countryISO[0])) {
					defaultCountryCode = codeSplit[1];
					defaultCountryIndex = countryCodeIndex;
				}
				countryCodeIndex++;
			}
		}else{
			// countryISO is set only on a match. If nothing matches, it stays empty, which makes
			// formatNumberToE164 in the click handler less likely to succeed.
			for (String code : countryCodes) {
				String[] codeSplit = code.split(",");
				if (codeSplit[2].equals(simCountry)) {
					defaultCountryCode = codeSplit[1];
					defaultCountryIndex = countryCodeIndex;
					countryISO[0] = codeSplit[2];
				}
				countryCodeIndex++;
			}
		}

		fullCountryCode[0] = defaultCountryCode;

		if (countryCode != null){
			countryCode.setText(fullCountryCode[0]);
		}
		List<String> flagsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.country_flags)));
		ImageView flag = findViewById(R.id.countryFlag);
		if (flag != null){
			// The flag drawable is looked up by the name stored at that index in country_flags.
			flag.setImageDrawable(appContext.getDrawable(appContext.getResources().getIdentifier(flagsList.get(defaultCountryIndex), "drawable", appContext.getPackageName())));
		}

		String phoneNumber = settings.getNumber();
		// Strips the dial code with or without its first character. With code "+353", both
		// "+353871234567" and "353871234567" become "871234567". An empty code matches the first
		// branch and leaves the number unchanged.
		if (phoneNumber.startsWith(fullCountryCode[0])){
			phoneNumber = phoneNumber.substring(fullCountryCode[0].length());
		}else if (phoneNumber.startsWith(fullCountryCode[0].substring(1))){
			phoneNumber = phoneNumber.substring(fullCountryCode[0].length()-1);
		}

		TextView button = findViewById(R.id.enterNumberButton);
		inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (button != null && phoneNumberEntry != null){
        	phoneNumberEntry.setText(phoneNumber);
			final Context context = this;
			button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					AppUtils.logSelectContent((Activity)context, R.id.enterNumberButton, R.string.firebase_number_entered, R.string.firebase_click);
                	AppLogger.logStartDebug();
					if (inputMethod != null && getWindow().getCurrentFocus() != null) {inputMethod.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);}
                    final String phoneNumberString = phoneNumberEntry.getText().toString();
					String formattedNumber;
					// formatNumberToE164 returns null when it cannot format the input for that ISO
					// code, and only then is composeFullNumber used.
					if (PhoneNumberUtils.formatNumberToE164(phoneNumberString, countryISO[0]) != null){
						formattedNumber = PhoneNumberUtils.formatNumberToE164(phoneNumberString, countryISO[0]);
					} else {formattedNumber = composeFullNumber(fullCountryCode[0], phoneNumberString);}
					// An empty result means the number was rejected. The error text is shown and
					// nothing is saved or opened.
					if (formattedNumber.equals("")){
						TextView textView = findViewById(R.id.phone_number_error);
						if (textView != null) {
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						// The number is stored before UpdatePhoneNumberTask starts, and the task
						// is given this activity.
						settings.setNumber(formattedNumber);
						new UpdatePhoneNumberTask((Activity) context).execute();
						// import wins over action_profile. With no extras, or neither flag set,
						// the user goes to MainActivity.
						if (bundle != null) {
							if (bundle.getBoolean("import")) {
								startActivity(importIntent);
							}else if(bundle.getBoolean("action_profile", false)) {
								mainIntent.putExtra("action_profile", true);
								startActivity(mainIntent);
							}else{
								startActivity(mainIntent);
							}
						} else {
							startActivity(mainIntent);
						}
					}
					AppLogger.logEnd();
                }
            });
        }

		LinearLayout selectCountry = findViewById(R.id.selectCountryButton);
		if (selectCountry != null) {
			selectCountry.setClickable(true);
			selectCountry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (inputMethod != null && getWindow().getCurrentFocus() != null) {inputMethod.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);}
					Intent intent = new Intent(appContext, CountryActivity.class);
					// Passes the import flag on to CountryActivity so that flow is not lost after
					// a country is picked.
					if (bundle != null && bundle.getBoolean("import")){
						intent.putExtra("import", true);
					}
					startActivity(intent);
				}
			});
		}

	}

	/**
	 * Accepts digits only and returns an empty string for any rejection. For example, "0123456789"
	 * (10 digits) has no 00 prefix and becomes code + "0123456789", while "12345678" or "087 123"
	 * returns "".
	 */
	private String composeFullNumber (String fullCountryCode, String phoneNumber){
		if (Pattern.matches("[0-9]+", phoneNumber)){
			if (phoneNumber.length() < 10){
				phoneNumber = "";
			}
			// "0011" is checked before "00". The length is checked again after stripping, so
			// "0011234567890" shrinks to 9 digits and is rejected.
			if (phoneNumber.startsWith("0011")){
				phoneNumber = phoneNumber.substring(4);
			}
			if (phoneNumber.startsWith("00")){
				phoneNumber = phoneNumber.substring(2);
			}
			if (phoneNumber.length() > 9){
				phoneNumber = fullCountryCode + phoneNumber;
			} else {
				phoneNumber = "";
			}
		} else {
			phoneNumber = "";
		}
		return phoneNumber;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logStartDebug();
		AppUtils.setCurrentScreen(this, R.string.firebase_set_number);
		if (inputMethod != null){
			// Forces the keyboard open on every resume. inputMethod is set in onCreate, which runs
			// before the first onResume.
			inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		AppLogger.logEnd();
	}

}
