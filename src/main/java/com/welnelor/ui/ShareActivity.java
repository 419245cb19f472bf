/*
 * Lets the user share a call, named by the call_client_id extra, with a group, an email address or
 * a connector; without that extra the activity finishes at once. On creation it fills a row with a
 * connector tile followed by quick-share tiles for top groups, and wires a search box, a plus
 * button and a create-group label. Typing runs SearchGroupsTask, whose onPostExecute swaps in a
 * new cursor and adapter for the match list and closes the previous cursor. Each path that
 * completes a share sets result 1 and finishes.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.CallConnectorHandler;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.adapter.GroupAdapter;
import com.welnelor.ui.connectors.ConnectorDisconnectTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class ShareActivity extends BaseActivity
{
    /**
     * The adapter is rebuilt on every completed search around the newest cursor and attached to
     * the match list.
     */
    private GroupAdapter searchAdapter = null;

    /**
     * This is the same object as this; it is kept so anonymous listeners can use it as a Context
     * for inflating and for explicit intents.
     */
    private Activity hostActivity = null;
    /**
     * The call id is read from the launching intent in onCreate; every share path and every intent
     * started from here carries it.
     */
    private String callClientId = null;
    /**
     * Set by SearchGroupsTask in onPostExecute on the UI thread, and read there and in
     * afterTextChanged. It always holds the result of the most recent completed search.
     */
    private Cursor searchCursor = null;
    /**
     * This is also this; it is assigned in onCreate before populateTopGroups, which builds a
     * GroupRepository from it.
     */
    private Context context = null;
    /**
     * searchGroups writes this just before it starts a task, and that task's doInBackground reads
     * it as the query.
     */
    String searchText = null;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        hostActivity = this;
        
        // A missing extras bundle or a null call_client_id ends the activity, since no share path
        // can work without the call id.
        final Bundle extras = getIntent().getExtras();
		context = this;

        if(extras != null)
        {
            callClientId = extras.getString("call_client_id");
            
            if(callClientId != null)
            {
                AppLogger.debug("Starting share activity for call with client_id of " + callClientId);

				final ImageButton backButton = findViewById(R.id.toolbarBackButton);
				final TextView toolbarText = findViewById(R.id.toolbarText);
				final Button toolbarButton = findViewById(R.id.toolbarButton);

				if (backButton != null && toolbarText != null && toolbarButton != null)
				{
					backButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(final View v)
						{
							AppLogger.debug("Back button clicked");
							finish();
						}
					});

					toolbarText.setText(R.string.share);
					// Only the back button and the title are used; the toolbar's action button is
					// hidden on this screen.
					toolbarButton.setVisibility(View.GONE);
				}

                final EditText shareWithEditText = (EditText) findViewById(R.id.shareWithEditText);
                final TextView createGroupTextView = (TextView) findViewById(R.id.createGroupTextView);
                final ConstraintLayout frequentLayout = (ConstraintLayout) findViewById(R.id.frequentLayout);
                final ImageView addImageView = (ImageView) findViewById(R.id.addImageView);
                final TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
                final ListView groupSearchMatchesListView = (ListView) findViewById(R.id.groupSearchMatchesListView);
                final ConstraintLayout shareActivityLayout = (ConstraintLayout) findViewById(R.id.shareActivityLayout);
                      
                // The text watcher is attached only when all six views exist; the plus button and
                // create-group listeners below are checked separately.
                if(shareWithEditText != null && createGroupTextView != null && frequentLayout != null &&
                   errorMessageTextView != null && groupSearchMatchesListView != null && shareActivityLayout != null)
                {
                    shareWithEditText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(final CharSequence s, int start, int count, int after)
                        {
                        }
                        
                        @Override
                        public void onTextChanged(final CharSequence s, int start, int before, int count)
                        {
                        }
                        
                        @Override
                        public void afterTextChanged(final Editable s)
                        {
                            String labelString = null;
                            
                            // For non-empty text, the code hides the top-groups row, labels the
                            // create option with the typed text and searches. Typing abc gives the
                            // create_group string, then a space, then abc in double quotes.
                            if(s.length() > 0)
                            {
                				labelString = getResources().getString(R.string.create_group) + " \"" + s.toString() + "\"";
				                frequentLayout.setVisibility(View.GONE);

                                // This is the cursor from the previous completed search, because
                                // the search for the new text starts only below. It can show the
                                // list but never hides it; onPostExecute hides it when the new
                                // search matches nothing.
                                final Cursor cursor = searchCursor;

                                if(cursor != null)
                                {
                                    if(cursor.getCount() > 0)
                                        groupSearchMatchesListView.setVisibility(View.VISIBLE);
                                }
                                        
                                // Size the match list to fill the space left below it
                				groupSearchMatchesListView.post(new Runnable()
				                {
					                @Override
					                public void run()
					                {
						                // post queues this runnable, so the positions and heights
						                // are read after the pending layout pass. The list gets
						                // the space from its top to the layout's bottom, minus the
						                // two text views. For example, bottom 1800, top 400, label
						                // 120 and error 60 give a height of 1220 pixels.
						                final Integer listViewTop = groupSearchMatchesListView.getTop();
                                        final Integer shareActivityBottom = shareActivityLayout.getBottom();
                                        final Integer createGroupTextViewHeight = createGroupTextView.getHeight();
                                        final Integer errorMessageViewHeight = errorMessageTextView.getHeight();
					                    final Integer newHeight = shareActivityBottom - listViewTop - createGroupTextViewHeight - errorMessageViewHeight;
                                        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) groupSearchMatchesListView.getLayoutParams();

                                        params.height = newHeight;
                                        groupSearchMatchesListView.setLayoutParams(params);
					                }
				                });

				                searchGroups(s.toString());
                            }
                            else
                            {	// String is 0 length
                                // For empty text, the label is the plain create_group string, the
                                // match list is hidden and the top-groups row comes back into
                                // view.
                                labelString = getResources().getString(R.string.create_group);
                                groupSearchMatchesListView.setVisibility(View.GONE);
				                frequentLayout.setVisibility(View.VISIBLE);
                            }
                            
			                createGroupTextView.setText(labelString);
                            // Any edit, empty or not, clears and hides a previous error message.
                            errorMessageTextView.setText(null);
                            errorMessageTextView.setVisibility(View.GONE);
                        }
                    });
                }

	            // The plus button submits the typed text as an email invite; its listener is set
	            // even when the watcher was not attached.
	            if(addImageView != null)
	            {
		            addImageView.setOnClickListener(new View.OnClickListener()
		            {
			            @Override
			            public void onClick(final View view)
			            {
				            AppLogger.debug("Plus button hit");

				            submitEmailInvite();
			            }
		            });
	            }

                if(createGroupTextView != null)
                {
                    createGroupTextView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            AppLogger.debug("Create group pressed");
                            
                            openCreateGroup();
                        }
                    });
                }
                
                // This runs once per creation, so the tiles are not rebuilt on resume.
                populateTopGroups();
            }
            else
            {
                AppLogger.error("call_client_id was null, unable to proceed");
                finish();
            }
        }
        else
        {
            AppLogger.error("No extras passed with intent, unable to determine the call_client_id");
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppLogger.logStartDebug();
        
	    AppUtils.setCurrentScreen(this, R.string.firebase_share);
    }

    private void populateTopGroups()
    {
        AppLogger.logStartDebug();

        final LinearLayout topGroupsLayout = findViewById(R.id.topGroupsLayout);
        
        if(topGroupsLayout != null)
        {
	        // The connector tile is added first, so it always leads the row ahead of every group
	        // tile.
	        final ConstraintLayout connectorItem = createConnectorItem(topGroupsLayout);

	        topGroupsLayout.addView(connectorItem);
	        
            final GroupRepository groupRepository = new GroupRepository(context);
            // The loop reads _id, client_id, name and group_call_count from each row; the member
            // count is looked up only for the log.
            final Cursor cursor = groupRepository.getTopGroups();
            
            AppLogger.debug("Groups found: " + cursor.getCount());
            
            while(cursor.moveToNext())
            {
                final Long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                final String groupClientId = cursor.getString(cursor.getColumnIndex("client_id"));
                final String groupName = cursor.getString(cursor.getColumnIndex("name"));
                final Integer groupCallCount = cursor.getInt(cursor.getColumnIndex("group_call_count"));
                
                AppLogger.debug("group_client_id=" + groupClientId);
                AppLogger.debug("group_name=" + groupName);
                AppLogger.debug("group_call_count=" + groupCallCount);
                AppLogger.debug("group_member_count=" + groupRepository.getGroupMemberCount(rowId));
                
                // The row is inflated with attachToRoot false, so it is added below only when its
                // three child views are found.
                final View newRow = getLayoutInflater().inflate(R.layout.quick_share_item, topGroupsLayout, false);
                
                final ViewGroup topGroupItemLayout = (ConstraintLayout) newRow.findViewById(R.id.topGroupItemLayout);
                final ImageView groupIcon = (ImageView) newRow.findViewById(R.id.groupIcon);
                final TextView groupNameTextView = (TextView) newRow.findViewById(R.id.groupNameText);
                
                if(topGroupItemLayout != null && groupIcon != null && groupNameTextView != null)
                {
                    final String name;
                    
                    // A name that is empty or only whitespace gets the person icon and the first
                    // other member's name from the repository. Any other name gets the group icon
                    // and is shown as stored.
                    if(!groupName.trim().equals(""))
                    {
                        groupIcon.setImageResource(R.drawable.group_icon);
                        name = groupName;
                    }
                    else
                    {   // Individual presumably
                        groupIcon.setImageResource(R.drawable.person_icon);
                        name = groupRepository.getFirstOtherMemberName(rowId);
                    }
                    
                    groupNameTextView.setText(name);
                    
                    // The listener captures the group client id and the resolved display name, so
                    // shareWithGroup receives the member name for unnamed groups.
                    topGroupItemLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view3)
                        {
                            AppLogger.debug("Quick share selected");
                            
                            shareWithGroup(groupClientId, name);
                        }
                    });
                    
                    topGroupsLayout.addView(newRow);
                }
            }
            
            // The cursor and the repository are released only after every row is built, because
            // the loop also asks the repository for member names.
            cursor.close();
            groupRepository.release();
            
            AppLogger.logEnd();
        }
    }

	private ConstraintLayout createConnectorItem(final LinearLayout topGroupsLayout)
    {
        // This uses the same quick_share_item layout as the group tiles, then fills the icon, name
        // and trial views for one connector.
        final View newRow = LayoutInflater.from(hostActivity).inflate(R.layout.quick_share_item, topGroupsLayout, false);
        
        final ConstraintLayout topGroupItemLayout = newRow.findViewById(R.id.topGroupItemLayout);
        final ImageView groupIcon = newRow.findViewById(R.id.groupIcon);
        final TextView groupNameTextView = newRow.findViewById(R.id.groupNameText);
	    final TextView connectorTrialTextView = newRow.findViewById(R.id.connectorTrialTextView);
	    final ImageView connectorTrialIcon = newRow.findViewById(R.id.connectorTrialIcon);
		final Resources r = getResources();
		new ConnectorDisconnectTask(hostActivity);
		// The status selects one of the cases 0 to 6. Cases 0, 3 and 6 show the lock icon and open
		// the access-trial, access-upgrade and access-suspended activities. Cases 1 and 2 show the
		// days left through the x_day_trial format, and cases 4 and 5 show the active label. Cases
		// 1 and 4 open the OAuth2 activity, while 2 and 5 call completeShare directly. Any other
		// value leaves the tile with its layout defaults and no click listener.
		final int status = AppUtils.getTrialStatus(context, "zoho");
		
		switch (status)
		{
			case 0:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				connectorTrialIcon.setImageDrawable(r.getDrawable(R.drawable.lock_icon));
				connectorTrialIcon.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final Intent intent = new Intent(hostActivity, ZohoAccessTrialActivity.class);

						// Each opened activity gets the call id under the same call_client_id key
						// this activity was started with.
						intent.putExtra("call_client_id", callClientId);
						startActivity(intent);
					}
				});

				break;
			}

			case 1:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				// The day count comes from AppUtils for the same connector key; the status and the
				// days are read once, when the tile is built.
				final int daysRemaining = AppUtils.getDaysUntilExpiration(context, "zoho");

				connectorTrialTextView.setText(String.format(r.getString(R.string.x_day_trial), daysRemaining));
				connectorTrialTextView.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final Intent intent = new Intent(hostActivity, ZohoOAuth2Activity.class);

						intent.putExtra("call_client_id", callClientId);
						startActivity(intent);
					}
				});

				break;
			}

			case 2:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				final int daysRemaining = AppUtils.getDaysUntilExpiration(context, "zoho");

				connectorTrialTextView.setText(String.format(r.getString(R.string.x_day_trial), daysRemaining));
				connectorTrialTextView.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						completeShare();
					}
				});

				break;
			}

			case 3:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				connectorTrialIcon.setImageDrawable(r.getDrawable(R.drawable.lock_icon));
				connectorTrialIcon.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final Intent intent = new Intent(hostActivity, ZohoAccessUpgradeActivity.class);

						intent.putExtra("call_client_id", callClientId);
						startActivity(intent);
					}
				});

				break;
			}

			case 4:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				connectorTrialTextView.setText(r.getString(R.string.active));
				connectorTrialTextView.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final Intent intent = new Intent(hostActivity, ZohoOAuth2Activity.class);

						intent.putExtra("call_client_id", callClientId);
						startActivity(intent);
					}
				});

				break;
			}

			case 5:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				connectorTrialTextView.setText(r.getString(R.string.active));
				connectorTrialTextView.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						completeShare();
					}
				});

				break;
			}

			case 6:
			{
				groupIcon.setImageResource(R.drawable.connect_zoho);
				groupNameTextView.setText(r.getString(R.string.zoho));
				connectorTrialIcon.setImageDrawable(r.getDrawable(R.drawable.lock_icon));
				connectorTrialIcon.setVisibility(View.VISIBLE);

				topGroupItemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final Intent intent = new Intent(hostActivity, ZohoAccessSuspendedActivity.class);

						intent.putExtra("call_client_id", callClientId);
						startActivity(intent);
					}
				});

				break;
			}
		}

		return(topGroupItemLayout);
    }

    private void completeShare()
    {
        AppLogger.logStartDebug();

        // This records the connector on the call through CallConnectorHandler, then returns result
        // 1 to the caller.
        final CallConnectorHandler connectorHandler = new CallConnectorHandler(getApplicationContext());

		connectorHandler.setCallConnector(callClientId);
        
        setResult(1);
        // finish only schedules the close, so the analytics call and logEnd after it still run.
        finish();
        
        AppUtils.logSelectContent(this, R.id.shareWithEditText, R.string.firebase_shared, R.string.firebase_add);
        
        AppLogger.logEnd();
    }

	private void shareWithGroup(final String groupClientId, final String groupName)
	{
        AppLogger.logStartDebug();
        
        final GroupRepository groupRepository = new GroupRepository(context);
        
        // The repository gets the call id, the group id and the display name shown on the tile;
        // the activity then returns result 1 and finishes.
        groupRepository.sendSetCallGroup(callClientId, groupClientId, groupName);
        
        setResult(1);
        finish();
        
        AppUtils.logSelectContent(this, R.id.shareWithEditText, R.string.firebase_shared, R.string.firebase_add);
        
        AppLogger.logEnd();
	}
    
    private void submitEmailInvite()
    {
        AppLogger.logStartDebug();
        
        final EditText shareWithEditText = (EditText) findViewById(R.id.shareWithEditText);
        final TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        
        if(shareWithEditText != null && errorMessageTextView != null)
        {
            // The text is validated and sent as typed; only the own-account check below trims it.
            final String emailAddress = shareWithEditText.getText().toString();
            
            AppLogger.debug("E-Mail address is: " + emailAddress);
            
            if(AppUtils.isValidEmail(emailAddress))
            {
                final UserPreferences userPreferences = new UserPreferences(context);
                
                // The comparison is exact and case-sensitive after trimming; a match shows an
                // error and leaves the screen open.
                if(emailAddress.trim().equals(userPreferences.getUsername()))
                {
                    AppLogger.debug("E-Mail is the users email address, can't do that");
                    
                    errorMessageTextView.setText(R.string.you_cannot_share_a_call_with_your_own_account);
                    errorMessageTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    AppLogger.debug("E-Mail address is valid");
                    
                    final GroupRepository groupRepository = new GroupRepository(context);
                    
                    // This assigns the call to the address through the repository and closes with
                    // result 1, without waiting for any outcome.
                    groupRepository.assignCallToGroup(callClientId, emailAddress);
                    
                    setResult(1);
                    finish();
                }
            }
            else
            {   // E-Mail is not valid
                AppLogger.debug("E-Mail address is NOT valid");
            
                // Invalid input shows an error, which the text watcher hides again on the next
                // edit.
                errorMessageTextView.setText(R.string.please_enter_a_valid_email);
                errorMessageTextView.setVisibility(View.VISIBLE);
            }
        }
        else
            AppLogger.error("Required view elements were null");
        
        AppLogger.logEnd();
    }
    
    private void openCreateGroup()
    {
        AppLogger.logStartDebug();

        AppUtils.logSelectContent(this, R.id.createGroupTextView, R.string.firebase_create_group, R.string.firebase_click);

		// The partial name and the creator id are added only when the search box exists, while the
		// call id is always added. Request code 1 is the code that onActivityResult handles.
		final Intent intent = new Intent(context, EditGroupActivity.class);
        final EditText shareWithEditText = (EditText) findViewById(R.id.shareWithEditText);
        
        if(shareWithEditText != null)
        {
            intent.putExtra("partial_group_name", shareWithEditText.getText().toString());
            intent.putExtra("created_by", new UserPreferences(this).getId());
        }

        intent.putExtra("call_client_id", callClientId);
        startActivityForResult(intent, 1);
        
        AppLogger.logEnd();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        AppLogger.logStartDebug();
        AppLogger.debug("Received result with requestCode: " + requestCode);
        
        switch(requestCode)
        {
            case 1:
            {
                AppLogger.debug("Processing result from EditGroupActivity");
                
                // Only a positive result code closes this screen with result 1, such as the 1 this
                // class returns itself. RESULT_CANCELED (0), which a back press returns by
                // default, leaves the screen open.
                if(resultCode > 0)
                {   // Group was created, so exit
                    AppLogger.debug("Group was created or changed");
                    
                    setResult(1);
                    finish();
                }
                else
                {   // User hit back button
                    AppLogger.debug("Back button was hit, so do nothing");
                }
                
                break;
            }
            
            default:
            {
                // Any other request code is only logged.
                AppLogger.error("Not sure what the requestCode was for, add case's in the switch to catch it, refreshing everything");
                
                break;
            }
        }
        
        AppLogger.logEnd();
    }

    private void searchGroups(final String searchText)
    {
        AppLogger.logStartDebug();

        // The text reaches the task through this field rather than through execute arguments. Each
        // keystroke starts a new task, and the cursor that ends up installed comes from whichever
        // task completes last.
        this.searchText = searchText;

        new SearchGroupsTask(this).execute();
        
        AppLogger.logEnd();
    }
 
    /**
     * Runs one group search off the UI thread and installs its cursor on the UI thread. Its String
     * type parameters are unused: doInBackground ignores its arguments and returns null.
     */
    public class SearchGroupsTask extends AsyncTask<String, String, String>
    {
        private ShareActivity activity = null;
        /**
         * The cursor is filled in doInBackground and handed to the activity in onPostExecute,
         * which then closes it when a later search replaces it.
         */
        private Cursor resultCursor = null;
        
        SearchGroupsTask(final ShareActivity act)
        {
            activity = act;
        }
        
        @Override
        protected String doInBackground(String... params)
        {
            AppLogger.logStartDebug();
            
			final GroupRepository groupRepository = new GroupRepository(activity);

			// This reads the activity's searchText when the task runs, not when the task was
			// created.
			resultCursor = groupRepository.searchGroups(searchText);

			AppLogger.debug("Groups matching search: " + resultCursor.getCount());
            
            AppLogger.logEnd();
            
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
            AppLogger.logStartDebug();
            
            super.onPreExecute();
            
            AppLogger.logEnd();
        }
        
        @Override
        protected void onPostExecute(final String results)
        {
            AppLogger.logStartDebug();

            final ListView searchMatchesList = (ListView) findViewById(R.id.groupSearchMatchesListView);
            
            // The old cursor is kept so it can be closed after the list has been given the new
            // adapter.
            final Cursor previousCursor = searchCursor;
            searchCursor = resultCursor;
            searchAdapter = new GroupAdapter(activity, searchCursor);
			searchAdapter.setClientId(callClientId);
            
            if(searchMatchesList != null)
            {
                // moveToFirst returns false for an empty cursor, so either test on its own sends
                // an empty result to the else branch.
                if(searchCursor.moveToFirst() && searchCursor.getCount() > 0)
                {
                    searchMatchesList.setAdapter(searchAdapter);
                    searchMatchesList.setVisibility(View.VISIBLE);
                    // The call id is also set as the list's tag, alongside the adapter's client
                    // id.
                    searchMatchesList.setTag(callClientId);
                }
                else
                {   // Nothing matched, so turn off the listview
                    // The adapter is attached even with no matches, so the list never keeps rows
                    // from an older cursor.
                    searchMatchesList.setAdapter(searchAdapter);
                    searchMatchesList.setVisibility(View.GONE);
                }
            }

            // The previous cursor is closed only if it is a different object, so the cursor now
            // behind the adapter stays open.
            if(previousCursor != null && previousCursor != searchCursor)
                previousCursor.close();
            
			AppLogger.logEnd();
       }
    }
}
