/*
 * Shows the help and feedback screen. It puts the app version in a text view, titles the toolbar
 * and makes its back button finish the activity, and reports the screen through AppUtils on each
 * resume. The five public methods that take a single View have the signature that layout onClick
 * attributes call, and each one logs a select-content event and then starts another activity. Two
 * of them compose an email through buildMailtoUri, with a subject and a device report as the body.
 * The other three send an intent that carries only a welnelor_browser URI.
 */
package com.welnelor.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.DeviceInfo;

public class Settings2Activity extends AppCompatActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings2_layout);
        
        // findViewById returns null when the layout has no such id, so the version is set only
        // when the view exists.
        final TextView versionText = findViewById(R.id.text_version);

        if(versionText != null)
        	versionText.setText(DeviceInfo.getVersion(this));

		final ImageButton backButton = findViewById(R.id.toolbarBackButton);
		final TextView toolbarText = findViewById(R.id.toolbarText);
		final Button toolbarButton = findViewById(R.id.toolbarButton);

		// The title and the back handler are applied only when all three toolbar views exist; the
		// toolbar button is looked up just for this check and otherwise keeps its layout state.
		if(backButton != null && toolbarText != null && toolbarButton != null)
		{
			toolbarText.setText(R.string.menu_help_feedback);

			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					AppLogger.debug("Back button clicked");
					finish();
				}
			});
		}
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		AppLogger.logStartDebug();

		// This runs whenever the activity comes back to the foreground, not only after onCreate.
		AppUtils.setCurrentScreen(this, R.string.firebase_help_feedback_selected);

		AppLogger.logEnd();
	}
    
	public void sendBug(final View view)
	{
		AppLogger.logStartDebug();

		// The event carries the clicked view id and two string resources; sendFeedback makes the
		// same call with its own ids.
		AppUtils.logSelectContent(this, R.id.settings_submit_bug, R.string.firebase_report_a_bug_selected, R.string.firebase_click);
		
        final String emailAddress = getString(R.string.bug_email_address);
        final String emailSubject = getString(R.string.bug_email_title);
        final String uriText = buildMailtoUri(emailAddress, emailSubject);
        // ACTION_SENDTO with a mailto: URI limits matching activities to apps that handle mailto,
        // so the subject and body travel inside the URI rather than as extras.
        final Intent send = new Intent(Intent.ACTION_SENDTO);
        final Uri uri = Uri.parse(uriText);

        send.setData(uri);
        // startActivity throws ActivityNotFoundException when nothing handles mailto; it is caught
        // and only logged, so the tap has no visible effect and logEnd still runs.
        try
        {
            startActivity(send);
        }
        catch(final ActivityNotFoundException e)
        {
            AppLogger.debug("No mail app available");
        }
        
        AppLogger.logEnd();
	}
	
	public void sendFeedback(final View view)
	{
		AppLogger.logStartDebug();

		AppUtils.logSelectContent(this, R.id.settings_submit_feedback, R.string.firebase_send_feedback_selected, R.string.firebase_click);

		// These are the same steps as sendBug, differing only in the event ids and the address and
		// subject resources; keep the two in step when changing either.
		final String emailAddress = getString(R.string.feedback_email_address);
		final String emailSubject = getString(R.string.feedback_email_title);
		final String uriText = buildMailtoUri(emailAddress, emailSubject);
		final Intent send = new Intent(Intent.ACTION_SENDTO);
		final Uri uri = Uri.parse(uriText);

		send.setData(uri);
		try
		{
			startActivity(send);
		}
		catch(final ActivityNotFoundException e)
		{
			AppLogger.debug("No mail app available");
		}
		
		AppLogger.logEnd();
	}

    public void viewPrivacy(final View view)
    {
        AppLogger.logStartDebug();

		AppUtils.logSelectContent(this, R.id.settings_privacy, R.string.firebase_privacy_policy_selected, R.string.firebase_click);

        // This intent carries only the welnelor_browser scheme and path, so the activity that opens
        // it is the one whose intent filter declares that scheme.
        final Intent intent = new Intent();
		intent.setData(Uri.parse("welnelor_browser://privacy"));
        startActivity(intent);
        
        AppLogger.logEnd();
    }

	public void viewTermsAndConditions(final View view)
	{
		AppLogger.logStartDebug();

		AppUtils.logSelectContent(this, R.id.settings_tsandcs, R.string.firebase_terms_conditions_selected, R.string.firebase_click);

		// This is the same scheme-only intent as viewPrivacy, with the terms path.
		final Intent intent = new Intent();
		intent.setData(Uri.parse("welnelor_browser://terms"));
		startActivity(intent);

		AppLogger.logEnd();
	}

    public void sendHelp(final View view)
    {
        AppLogger.logStartDebug();

		AppUtils.logSelectContent(this, R.id.settings_help_center, R.string.firebase_help_center_selected, R.string.firebase_click);

        // This is the same scheme-only intent as viewPrivacy, with the help path.
        final Intent intent = new Intent();
		intent.setData(Uri.parse("welnelor_browser://help"));
		startActivity(intent);

        AppLogger.logEnd();
    }

    /**
     * Builds mailto:<address>?subject=<subject>&body=<device report>. In the subject and the body,
     * the characters that would end or corrupt a parameter are percent-encoded; the address is
     * appended exactly as returned.
     */
    private String buildMailtoUri(final String address, final String subject)
    {
        StringBuilder builder = new StringBuilder("mailto:");
        builder.append(address);
        builder.append("?subject=");
        builder.append(AppUtils.encodeMailtoParameter(subject));
        builder.append("&body=");
        // This is the offset just past "&body="; everything appended from here on is the raw body,
        // which is later encoded in place. With address a@b and subject S, the prefix is
        // "mailto:a@b?subject=S&body=", so bodyStart is 26.
        final int bodyStart = builder.length();

        // The body opens with a newline and a heading, then has one Key=value line per field
        // separated by newlines; the field order here is the order the recipient reads.
        builder.append("\nTechnical Information\n");
        builder.append("Manufacturer=");
        builder.append(DeviceInfo.getManufacturer());
        builder.append("\n");
        builder.append("Brand=");
        builder.append(DeviceInfo.getBrand());
        builder.append("\n");
        builder.append("Model=");
        builder.append(DeviceInfo.getModel());
        builder.append("\n");
        builder.append("DeviceId=");
        builder.append(DeviceInfo.getDeviceId());
        builder.append("\n");
        builder.append("SystemName=");
        builder.append(DeviceInfo.getSystemName());
        builder.append("\n");
        builder.append("SystemVersion=");
        builder.append(DeviceInfo.getSystemVersion());
        
        builder.append("\n");
        builder.append("BundleID=");
        builder.append(this.getPackageName());
        builder.append("\n");
        builder.append("BuildNo=");
        builder.append(DeviceInfo.getBuildNumber(this));
        builder.append("\n");
        builder.append("Version=");
        builder.append(DeviceInfo.getVersion(this));
        
        builder.append("\n");
        builder.append("Locale=");
        builder.append(DeviceInfo.getLocale());
        builder.append("\n");
        builder.append("Country=");
        builder.append(DeviceInfo.getCountry());
        builder.append("\n");
        builder.append("TimeZone=");
        builder.append(DeviceInfo.getTimeZone());
        
        builder.append("\n");
        builder.append("Tablet=");
        builder.append(DeviceInfo.isTablet().toString());
        builder.append("\n");
        builder.append("IsEmulator=");
        builder.append(DeviceInfo.isEmulator().toString());

        builder.append("\n\n");
        // This swaps the raw body for its encoded form in one step, so the newlines and the '='
        // signs inside it are encoded together with the device values. Only the text from
        // bodyStart on is touched, which keeps "&body=" and the already encoded subject as built.
        builder.replace(bodyStart, builder.length(), AppUtils.encodeMailtoParameter(builder.substring(bodyStart)));

        return builder.toString();       
    }
}
