/*
 * Reuses the shared connector access layout to report a suspended integration. The close button
 * and the action button both finish the activity; the image and the price label are hidden. The
 * action button, relabelled for updating card details, only shows a custom toast before finishing,
 * and no request is sent from this handler.
 */
package com.welnelor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.utility.ToastHelper;

public class ZohoAccessSuspendedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoho_access);

        // The close button finishes the activity
        ((ImageView) findViewById(R.id.buttonClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set the texts
        ((TextView) findViewById(R.id.zohoAccessLabel)).setText(getResources().getString(R.string.zoho_integration_suspended));

        // Hide the image
        ((ImageView) findViewById(R.id.zohoAccessImage)).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.zohoAccessDescription)).setText(getResources().getString(R.string.zoho_integration_suspended_description));

        // Hide the price label as it's not needed
        ((TextView) findViewById(R.id.zohoPriceLabel)).setVisibility(View.GONE);

        // Change the button to ask for updated card details
        TextView okButton = (TextView) findViewById(R.id.zohoAccessButton);
        okButton.setText(getResources().getString(R.string.update_card_details));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                // The toast view is inflated from its own layout and passed to ToastHelper
                // together with the text.
                View layout = inflater.inflate(R.layout.toast_flag,
                        (ViewGroup) findViewById(R.id.toast_flag_container));

                ToastHelper toast = ToastHelper.getInstance();
                // The message reuses the inbox-check string rather than a card-specific one.
                String message = getResources().getString(R.string.zoho_check_inbox);

                // Show a toast
                toast.showToast(getApplicationContext(), layout, message);

                // Finishes right after the toast is queued; the toast uses the application
                // context, so it stays on screen after this activity closes.
                finish();
            }
        });
    }

}
