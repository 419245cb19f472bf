package com.welnelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.loaders.GroupsLoader;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

/**
 * Lists the groups. The contents come from GroupsLoader, which runs on create and again after an
 * edit returns.
 */
public class GroupsActivity extends BaseActivity {

    /**
     * Fire the loader that gets everything ready for the activity
     * This will trigger the UI elements to load
     */
    public void reloadGroups() {
        AppLogger.logStartDebug();

        // Each call starts a new load with no arguments. Calling it again after an edit refreshes
        // the list.
        new GroupsLoader(this).execute(new String[0]);

        AppLogger.logEnd();
    }

    /**
     * Called when we come back from an activity that returned a value
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logStartDebug();
        AppLogger.debug("Received result with requestCode: " + requestCode);
        switch(requestCode) {
            // Request code 1 is expected from the edit-group screen. Any other code is only logged
            // and nothing reloads.
            case 1:
                AppLogger.debug("Processing result from EditGroupActivity");
                // This came back from the edit group screen which means they've modified our data
                reloadGroups();

                break;
            default:
                AppLogger.error("Not sure what the requestCode was for, add case's in the switch to catch it, refreshing everything");

                break;
        }

        AppLogger.logEnd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        final ImageButton backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView titleTextView = (TextView) findViewById(R.id.toolbarText);
        Button toolbarButton= (Button) findViewById(R.id.toolbarButton);

        // Set the click listener
        if (backButton != null && titleTextView != null && toolbarButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });

            titleTextView.setText(R.string.manage_groups);
        }

        // Load the groups
        reloadGroups();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();

        // The screen name is reported on every resume, not just on create.
        AppUtils.setCurrentScreen(this, R.string.firebase_group_management);

        AppLogger.logEnd();
    }
}
