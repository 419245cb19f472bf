package com.welnelor.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.utility.AppLogger;

/**
 * Activity class to provide functionality for displaying and selecting filter criteria.
 *
 */
public class FilterPeopleActivity extends BaseActivity {
    //Instance Data
    private Context context;
    /**
     * Set while each person item is built in loadPeople; each item's click handler keeps its
     * own copy.
     */
    private String selectedName;

    /**
     * Quick share with the selected group, nothing is shared yet.
     * @param groupClientId the recipient Group Id
     * @param groupName the recipient group name if applicable or person name if not
     */
    private void quickShare(String groupClientId, String groupName) {
        AppLogger.logStartDebug();

        AppLogger.logEnd();
    }

    /**
     * Loads the groups that can be selected for quick share.
     */
    private void loadPeople() {
        // Same item building as in FilterActivity, but rows come from getTopGroups and items go
        // into topPeopleLayout. If that layout is missing, nothing is loaded and logEnd is never
        // reached.
        AppLogger.logStartDebug();

        //Find the layout we want to add the quick share items to
        LinearLayout topPeople = (LinearLayout) findViewById(R.id.topPeopleLayout);

        //If we were able to find the view the new view needs to be added to
        if ( topPeople != null ) {
            //Open a new group repository class
            GroupRepository groupRepository = new GroupRepository(context);

            //Get the top groups to show
            Cursor groupCursor = groupRepository.getTopGroups();

            AppLogger.debug("Groups found: "+groupCursor.getCount());

            //Add an item for each group
            while ( groupCursor.moveToNext() ) {
                //Get the current group information
                final Long groupId = groupCursor.getLong(groupCursor.getColumnIndex("_id"));
                final String clientId = groupCursor.getString(groupCursor.getColumnIndex("client_id"));
                final String groupName = groupCursor.getString(groupCursor.getColumnIndex("name"));
                // group_call_count is a column of the getTopGroups cursor. The member count below
                // is a separate repository query for each row.
                final Integer groupCallCount = groupCursor.getInt(groupCursor.getColumnIndex("group_call_count"));

                AppLogger.debug("group_client_id="+clientId);
                AppLogger.debug("group_name="+groupName);
                AppLogger.debug("group_call_count="+groupCallCount);

                Integer groupCallCount2 = groupRepository.getGroupMemberCount(groupId);
                AppLogger.debug("group_member_count="+groupCallCount2);

                //Instantiate the layout for the quick share item
                View quickShareItemLayout = getLayoutInflater().inflate(R.layout.quick_share_item, topPeople, false);
                final ConstraintLayout topGroupItemLayout = (ConstraintLayout) quickShareItemLayout.findViewById(R.id.topGroupItemLayout);
                final ImageView groupIcon = (ImageView)quickShareItemLayout.findViewById(R.id.groupIcon);
                TextView groupNameTextView = (TextView) quickShareItemLayout.findViewById(R.id.groupNameText);

                //If we could not find a view that was key to our layout, skip this view, try the next one
                if ( topGroupItemLayout == null || groupIcon == null || groupNameTextView == null ) {
                    // A skipped row is never added, so fewer items can appear than the count
                    // logged above.
                    continue;
                }

                //If we have a group name then this is a group, else this is a person (group of just one)
                if ( !groupName.trim().equals("") ) {
                    // A blank or whitespace-only name marks a one-person group, shown with the
                    // person icon and the other member's name.
                    groupIcon.setImageResource(R.drawable.group_icon);

                    //Use the group name for the group
                    selectedName = groupName;
                } else {
                    //If it doesn't have a group name
                    groupIcon.setImageResource(R.drawable.person_icon);

                    //Get the name of the "other" member, this will be whos call it is
                    selectedName = groupRepository.getFirstOtherMemberName(groupId);
                }

                //Update the group name text view
                groupNameTextView.setText(selectedName);
                final String itemName = selectedName;

                //Set an event listener for each new group item
                topGroupItemLayout.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppLogger.debug("Quick share selected");

                                //Call the quick share function
                                quickShare(clientId, itemName);
                            }
                        }
                );

                //Finally add this new group item to the layout
                topPeople.addView(quickShareItemLayout);
            }

            //Close the cursor now that we are done with it
            groupCursor.close();

            //Close the repository, we're done
            groupRepository.release();

            // The cursor and repository stay open for the whole loop because each row still
            // queries the repository.
            AppLogger.logEnd();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById, and context before loadPeople hands it to
        // GroupRepository.
        super.onCreate(savedInstanceState);

        //Set the content to the filter people activity
        setContentView(R.layout.activity_filter_people);

        //Keep this activity as the context
        context = this;

        //Find all of the controles that we need for the UI update
        ImageButton backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView titleTextView = (TextView) findViewById(R.id.toolbarText);
        // The action button only takes part in the null check; it gets no text or handler here.
        Button actionButton = (Button) findViewById(R.id.toolbarButton);

        //Set the title
        titleTextView.setText(R.string.people);

        //Only continue if all of the controls that we need were found
        if ( backButton != null && titleTextView != null && actionButton != null ) {
            //Add the click handler for the back button
            backButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            AppLogger.debug("Back button clicked");
                            finish();
                        }
                    }
            );
        }

        //Load the quick share picks that can be selected
        loadPeople();
    }

}
