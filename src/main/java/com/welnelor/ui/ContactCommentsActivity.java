/*
 * Opens the comment list for a call or a contact number passed in the intent extras and leaves the
 * loading to CallCommentsTask. onCreate reads call_client_id and contact_number and sets up the
 * toolbar when either is present. It then starts the task with the client id when there is one,
 * otherwise with just the number. With neither value, or with no extras at all, it logs an error
 * and finishes.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.connectors.CallCommentsTask;
import com.welnelor.utility.AppLogger;

public class ContactCommentsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_comments);

        String call_client_id = null;
        String contact_number = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            call_client_id = extras.getString("call_client_id");
            contact_number = extras.getString("contact_number");

            // The single | evaluates both checks but gives the same result as ||: the toolbar is
            // set up when at least one value is present.
            if (call_client_id != null | contact_number != null) {

                ImageButton toolbarBackButton = (ImageButton) findViewById(R.id.toolbarBackButton);
                TextView toolbarText = (TextView) findViewById(R.id.toolbarText);
                Button toolbarButton = (Button) findViewById(R.id.toolbarButton);
                ImageView flagButton = (ImageView) findViewById(R.id.flagImageView);

                if (toolbarBackButton != null && toolbarText != null && toolbarButton != null && flagButton != null) {

                    toolbarBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("Back button clicked");
                            // Back from the toolbar reports RESULT_CANCELED to the caller before
                            // closing.
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });

                    toolbarText.setAllCaps(true);
                    toolbarText.setText(R.string.all_comments);
                    flagButton.setVisibility(View.GONE);
                }
            }

            // A client id takes precedence, and the number is still passed along with it; without
            // an id, the task gets null for the id and works from the number alone.
            if (call_client_id != null) {
                AppLogger.debug("Starting contact comments activity for call with client_id of " + call_client_id);
                CallCommentsTask callCommentsTask = new CallCommentsTask(this, call_client_id, contact_number);
                callCommentsTask.execute();
            } else if (contact_number != null) {
                AppLogger.debug("Starting contact comments activity for contact number " + contact_number);
                CallCommentsTask callCommentsTask = new CallCommentsTask(this, null, contact_number);
                callCommentsTask.execute();
            } else {
                AppLogger.error("call_client_id was null, unable to proceed");
                finish();
            }

        } else {
            AppLogger.error("No extras passed with intent, unable to determine the call_client_id");
            finish();
        }
    }
}
