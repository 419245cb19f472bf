/*
 * Offers a paid upgrade once the trial has ended, on the shared access layout. It shows the
 * ended-trial texts, the image and the monthly price. The close button finishes the activity, and
 * the action button starts TrialUpgradeTask with "requestConnectorUpgrade".
 */
package com.welnelor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.connectors.TrialUpgradeTask;
import com.welnelor.utility.AppUtils;

public class ZohoAccessUpgradeActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous listener can pass it to TrialUpgradeTask.
     */
    private Activity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoho_access);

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
        ((TextView) findViewById(R.id.zohoAccessLabel)).setText(getResources().getString(R.string.zoho_free_trial_ended));
        ((ImageView) findViewById(R.id.zohoAccessImage)).setImageDrawable(getDrawable(R.drawable.zoho_access));
        ((TextView) findViewById(R.id.zohoAccessDescription)).setText(getResources().getString(R.string.zoho_free_trial_ended_description));

        // Get the price and show it
        ((TextView) findViewById(R.id.zohoPriceLabel)).setText(
                String.format(getResources().getString(R.string.XY_monthly_price),
                    AppUtils.getCurrencySymbol(getApplicationContext()), getResources().getInteger(R.integer.zoho_price)
                ));

        // Set the button to request an upgrade
        TextView okButton = (TextView) findViewById(R.id.zohoAccessButton);
        okButton.setText(getResources().getString(R.string.upgrade_now));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the trial screen, no configuration check runs before the task starts;
                // each click starts a new task.
                new TrialUpgradeTask(hostActivity, "requestConnectorUpgrade").execute();
            }
        });
    }
}
