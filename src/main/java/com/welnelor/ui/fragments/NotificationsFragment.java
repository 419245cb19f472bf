package com.welnelor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.loaders.NotificationsLoader;
import com.welnelor.utility.AppLogger;

/**
 * Hosts the notifications layout with its own toolbar and starts a notifications load each time
 * the view is created.
 */
public class NotificationsFragment extends Fragment {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_notifications, container, false);

        // Get references to the toolbar elements
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.toolbarBackButton);
        TextView toolbarText = (TextView) rootView.findViewById(R.id.toolbarText);
        Button toolbarButton = (Button) rootView.findViewById(R.id.toolbarButton);

        // Add a listener to the back button
        if (backButton != null && toolbarText != null && toolbarButton != null) {
            // The listener and title are only set when all three toolbar views are in the layout.
            // Otherwise the toolbar is left as inflated.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                }
            });
            toolbarText.setText(R.string.notifications);
        }

        // Load the data into this fragment
        loadNotifications();

        return rootView;
    }

    /**
     * Each call starts a new loader task built from getActivity(); the fragment itself is not passed to it.
     */
    public void loadNotifications() {
        AppLogger.logStartDebug();

        (new NotificationsLoader(getActivity())).execute();

        AppLogger.logEnd();
    }
}
