/*
 * Offers a free connector trial on the shared access layout. When the device is offline, a message
 * is shown, but the rest of the screen is still built. The price label combines the currency
 * symbol with an integer price resource. The action button starts TrialUpgradeTask with
 * "requestConnectorTrial" only when the configuration has a "socketio" block. Request code 1
 * returning to onActivityResult also finishes this activity.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.connectors.TrialUpgradeTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import org.json.JSONObject;

public class ZohoAccessTrialActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous click listener can pass the activity itself to the
     * config loader and the task.
     */
    private Activity hostActivity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logStartDebug();
        // Only request code 1 finishes this activity as well; any other code is logged and
        // ignored.
        switch (requestCode) {
            case 1: {
                AppLogger.debug("Returned from webview, finishing this activity also");
                finish();
                break;
            }
            default:
                AppLogger.debug("Unknown requestCode");
        }
        AppLogger.logEnd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoho_access);

        // Display a no internet message when offline
        if(!AppUtils.isOnline(getApplicationContext())) {
            TextView errorMessage = (TextView) findViewById(R.id.errorMessage);
            errorMessage.setText(getResources().getString(R.string.zoho_no_internet));
            errorMessage.setVisibility(View.VISIBLE);
        }

        hostActivity = this;

        // Store the close button to a variable
        ImageView closeButton = (ImageView) findViewById(R.id.buttonClose);

        // Add onclick listener that finishes the activity
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set the texts
        ((TextView) findViewById(R.id.zohoAccessLabel)).setText(getResources().getString(R.string.zoho_do_you_have_account));
        ((ImageView) findViewById(R.id.zohoAccessImage)).setImageDrawable(getDrawable(R.drawable.zoho_access));
        ((TextView) findViewById(R.id.zohoAccessDescription)).setText(getResources().getString(R.string.zoho_do_you_have_account_description));

        // Get the price and show it
        ((TextView) findViewById(R.id.zohoPriceLabel)).setText(
                String.format(getResources().getString(R.string.XY_monthly_price),
                        AppUtils.getCurrencySymbol(getApplicationContext()), getResources().getInteger(R.integer.zoho_price)
                ));


        // Set the button to request a trial
        TextView okButton = (TextView) findViewById(R.id.zohoAccessButton);
        okButton.setText(getResources().getString(R.string.start_free_trial));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The configuration is reloaded on each click. When it is null or lacks
                // "socketio", the click does nothing and gives no feedback.
                JSONObject config = AppUtils.loadConfig(hostActivity);
                if(config != null && config.has("socketio")) {
                    new TrialUpgradeTask(hostActivity, "requestConnectorTrial").execute();
                }
            }
        });
    }
}
