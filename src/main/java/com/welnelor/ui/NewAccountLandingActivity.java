/*
 * Shows the create-account landing page, with a toolbar back button that closes it. Its click
 * handler opens LoginActivity with no extras, so that screen prefills the last stored username and
 * hides the registered-account text.
 */
package com.welnelor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class NewAccountLandingActivity extends AppCompatActivity {
	public void openLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_account_landing);
		final Context context = getApplicationContext();

		// Link the back button
		ImageButton backButton = (ImageButton)findViewById(R.id.toolbarBackButton);
		TextView toolbarText = (TextView)findViewById(R.id.toolbarText);
		Button toolbarButton = (Button)findViewById(R.id.toolbarButton);

		if (backButton != null  && toolbarText != null && toolbarButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.debug( "Back button clicked");
					finish();
				}
			});
		}

		// Runs outside the null check above, unlike the back-button wiring.
		toolbarText.setText(R.string.create_account);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logStartDebug();
		AppUtils.setCurrentScreen(this, R.string.firebase_account_verification);
		AppLogger.logEnd();
	}

	/**
	 * Takes a View so it can act as a click handler, and only delegates to openLoginActivity.
	 */
	public void startLoginActivity(View view) {
		openLoginActivity();
	}
}
