package com.welnelor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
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
public class FilterActivity extends BaseActivity {
    //Instance Data
    private Context context;
    /**
     * Set while each group item is built in loadGroups; each item's click handler keeps its own copy.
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
    private void loadGroups() {
        // Builds one quick share item per row returned by getGroupsWithMemberCount(false) and
        // appends it to topGroupsLayout. If that layout is missing, nothing is loaded and logEnd
        // is never reached.
        AppLogger.logStartDebug();

        //Find the layout we want to add the quick share items to
        LinearLayout topGroups = (LinearLayout) findViewById(R.id.topGroupsLayout);

        //If we were able to find the view the new view needs to be added to
        if ( topGroups != null ) {
            //Open a new group repository class
            GroupRepository groupRepository = new GroupRepository(context);

            //Get the groups to show
            Cursor groupCursor = groupRepository.getGroupsWithMemberCount(false);

            // The cursor starts before its first row, so the moveToNext loop below visits every
            // row. An empty cursor adds no items.
            AppLogger.debug("Groups found: "+groupCursor.getCount());

            //Add an item for each group
            while ( groupCursor.moveToNext() ) {
                //Get the current group information
                final Long groupId = groupCursor.getLong(groupCursor.getColumnIndex("_id"));
                // Declared final because the click listener below captures it.
                final String clientId = groupCursor.getString(groupCursor.getColumnIndex("client_id"));
                String groupName = groupCursor.getString(groupCursor.getColumnIndex("name"));

                AppLogger.debug("group_client_id="+clientId);
                AppLogger.debug("group_name="+groupName);

                Integer groupCallCount = groupRepository.getGroupMemberCount(groupId);
                AppLogger.debug("group_member_count="+groupCallCount);

                //Instantiate the layout for the quick share item
                View quickShareItemLayout = getLayoutInflater().inflate(R.layout.quick_share_item, topGroups, false);
                // Inflated with topGroups as the parent so the layout params resolve against the
                // LinearLayout. attachToRoot is false so the item is added only by the addView at
                // the end, after it is filled in.
                final ConstraintLayout topGroupItemLayout = (ConstraintLayout) quickShareItemLayout.findViewById(R.id.topGroupItemLayout);
                final ImageView groupIcon = (ImageView)quickShareItemLayout.findViewById(R.id.groupIcon);
                TextView groupNameTextView = (TextView) quickShareItemLayout.findViewById(R.id.groupNameText);

                //If we could not find a view that was key to our layout, skip this view, try the next one
                if ( topGroupItemLayout == null || groupIcon == null || groupNameTextView == null ) {
                    // A skipped row is never added, so the list can show fewer items than the
                    // cursor count logged above.
                    continue;
                }

                //If we have a group name then this is a group, else this is a person (group of just one)
                if ( !groupName.trim().equals("") ) {
                    // A name that is empty or only whitespace marks a one-person group. It gets
                    // the person icon and the other member's name in place of a group name.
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
                topGroups.addView(quickShareItemLayout);
            }

            //Close the cursor now that we are done with it
            groupCursor.close();

            //Close the repository, we're done
            groupRepository.release();

            // The cursor and repository are closed only after the loop, because every row still
            // calls the repository for counts and member names.
            AppLogger.logEnd();
        }
    }

    /**
     * Clear the existing filter, the user wishes to view all results, not filtered at all.
     * @param view
     */
    public void clearFilter(View view) {
        AppLogger.logStartDebug();

        // Reopens MainActivity with a null Where and empty Params, meaning no filter. This
        // activity then finishes, so back does not return here.
        Intent intent = new Intent(this, MainActivity.class);

        //Clear the where clause and its parameters
        intent.putExtra("Where", (String)null);
        // Params is sent as an empty array, not null, matching youFilter.
        intent.putExtra("Params", (String[])new String[]{});

        //Start the activity
        startActivity(intent);

        //Now that we have started the next activity close this one
        finish();

        AppLogger.logEnd();
    }

    /**
     * Will navigate to the individual filtering activity.
     * @param view the view that cause this method to be invoke
     */
    public void individualFilter(View view) {
        // This activity is not finished here, unlike clearFilter and youFilter, so back from
        // FilterPeopleActivity returns to this screen.
        AppLogger.logStartDebug();

        //Create an intent for the next activity specifying which activity we want to go to
        Intent intent = new Intent(this, FilterPeopleActivity.class);

        //Start the new activity
        startActivity(intent);


        AppLogger.logEnd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById. context must be set before loadGroups,
        // which passes it to GroupRepository.
        super.onCreate(savedInstanceState);

        //Set the content to the filter activity
        setContentView(R.layout.activity_filter);

        //Find the navigation view
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        //Keep this activity as the context
        context = this;

        //Find all of the controles that we need for the UI update
        ImageButton backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView titleTextView = (TextView) findViewById(R.id.toolbarText);
        // The action button is only part of the null check; it gets no text or handler on this
        // screen.
        Button actionButton = (Button) findViewById(R.id.toolbarButton);

        //Set the title
        titleTextView.setText(R.string.filter);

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
        loadGroups();
    }

    /**
     * Will navigate to the MainActivity showing only the calls that are not in any group.
     * @param view the view that cause this method to be invoke
     */
    public void youFilter(View view) {
        // Reopens MainActivity limited to calls whose _id appears in no calls_groups row. The "a."
        // prefix requires the receiving query to alias its calls table as a.
        AppLogger.logStartDebug();

        Intent intent = new Intent(this, MainActivity.class);

        //Only show the calls that are not in any group
        intent.putExtra("Where", "a._id NOT IN (SELECT call_id FROM calls_groups)");
        intent.putExtra("Params", (String[])new String[]{});
        // Only this filter sends a Label; clearFilter leaves it out.
        intent.putExtra("Label", "Just You");

        //Start the new activity
        startActivity(intent);

        //Now that we have started the next activity close this one
        finish();

        AppLogger.logEnd();
    }
}
