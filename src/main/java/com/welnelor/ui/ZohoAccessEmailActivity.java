/*
 * Reuses the shared connector access layout as an inbox-check confirmation. It hides the close
 * button and the price, swaps in the inbox text and a send image, and turns the action button into
 * an OK that opens the main screen.
 */
package com.welnelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;

public class ZohoAccessEmailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoho_access);

        // Hide the close button
        ((ImageView) findViewById(R.id.buttonClose)).setVisibility(View.GONE);

        // Set the texts
        ((TextView) findViewById(R.id.zohoAccessLabel)).setText(getResources().getString(R.string.zoho_check_inbox));
        ((ImageView) findViewById(R.id.zohoAccessImage)).setImageDrawable(getDrawable(R.drawable.send));
        ((TextView) findViewById(R.id.zohoAccessDescription)).setText(getResources().getString(R.string.zoho_check_inbox_description));

        // Hide the price label as it's not needed
        ((TextView) findViewById(R.id.zohoPriceLabel)).setVisibility(View.GONE);

        // Change the button to say "OK"
        TextView okButton = (TextView) findViewById(R.id.zohoAccessButton);
        okButton.setText(getResources().getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Request code 1 is used, but this class has no onActivityResult, so any result is
                // ignored here. This activity is not finished and stays below the main screen.
                startActivityForResult(intent, 1);
                // Called right after the start, so the slide-down pair replaces the default
                // transition.
                overridePendingTransition(R.anim.slide_down_exit, R.anim.slide_down_enter);
            }
        });
    }
}
