package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.callflags.CallFlagHandler;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.callflags.FlagRecord;
import com.welnelor.ui.fragments.DatePickerFragment;
import com.welnelor.ui.fragments.FlagReminderDialogFragment;
import com.welnelor.ui.fragments.TimePickerFragment;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity class for handling changes to the flag record for a call.
 *
 */
public class FlagActivity extends BaseActivity {

    private Context context;
    private String callClientId;
    private Calendar dueCalendar;
    private Calendar reminderCalendar;
    /**
     * Minutes before the due time that the reminder fires. It is null until read from the flag
     * record or defaulted to 15 in onCreate.
     */
    private Integer reminderOffset;
    /**
     * Index into both flag_reminder_offset_text and flag_reminder_offset_values, so the two arrays
     * must match in order and length. Stays 1 when no stored offset matches.
     */
    private Integer offsetPosition = 1;
    private String assignedToUsername;
    private String assignedToName;
    /**
     * null means no stored message, and updateMessageField then leaves the field as it is.
     */
    private String message = null;
    private Activity activity;

    /**
     * Make a calendar object and default it to an hour out from now.
     */
    private Calendar createDefaultDueCalendar() {
        //Get the current time and date
        Calendar calendar = Calendar.getInstance();

        //Add an hour to the current date, we want to default an hour out
        calendar.add(Calendar.HOUR_OF_DAY, 1);

        // Adding to HOUR_OF_DAY carries into the date, so 23:30 becomes 00:30 the next day.
        // Seconds and milliseconds keep their current values.
        return calendar;
    }

    /**
     * Get the message from the UI field.
     * @return the text of the UI field, or the member message if the field was not found
     */
    private String getReminderMessage() {
        // When the field exists its text always wins over the member, so an emptied field returns
        // an empty string, not null.
        AppLogger.logStartDebug();

        //Default the message to the member object which defaults to null
        String value = message;

        //Get a reference to the reminder message
        EditText messageEditText = (EditText) findViewById(R.id.reminderMessageField);

        //If we have a reference to this editText then, now we can get the value
        if ( messageEditText != null ) {
            //Get the text from the field
            value = messageEditText.getText().toString();
        }

        AppLogger.logEnd();

        return value;
    }

    /**
     * Update the assigned to user UI field.
     */
    private void updateAssignedUser() {
        //Get the text view for the assigned to user, we need this so that we can update the view
        TextView assignedUserTextView = (TextView) findViewById(R.id.assignedUserTextView);

        //If we found this then we can go ahead and update the view
        if ( assignedUserTextView != null ) {
            //Instantiate a user preference object so that we can get the current user
            UserPreferences userPreferences = new UserPreferences(context);

            //Get the text for the assigned to user, always try to use the friendly name
            if ( userPreferences.getUsername().equals(assignedToUsername) ) {
                // When the current user is the assignee, the label shows the "me" string and the
                // tag holds the username.
                assignedUserTextView.setText(R.string.me);

                //Set the tag with the value that we want to send to the server
                assignedUserTextView.setTag(userPreferences.getUsername());

            } else if ( assignedToUsername != null && !assignedToUsername.equals("") ) {
                // A known username with an empty display name shows the username itself. The tag
                // is the username in both branches.
                if ( assignedToName.equals("") ) {
                    assignedUserTextView.setText(assignedToUsername);

                //Set the tag with the value that we want to send to the server
                    assignedUserTextView.setTag(assignedToUsername);
                } else {
                    assignedUserTextView.setText(assignedToName);

                    //Set the tag with the value that we want to send to the server
                    assignedUserTextView.setTag(assignedToUsername);
                }
            } else {
                // With no assignee the label still shows "me", but the tag comes from getId()
                // rather than getUsername().
                assignedUserTextView.setText(R.string.me);

                //Set the tag to the id of the current user
                assignedUserTextView.setTag(userPreferences.getId());
            }

            //Add a click handler for the assigned to user so that when the user clicks this view
            //they will be prompted for allocating this call to a user
            assignedUserTextView.setOnClickListener(
                    new View.OnClickListener() {
                        // Request code 0. The picked user comes back through onActivityResult,
                        // which saves the flag at once.
                        @Override
                        public void onClick(View view) {
                            //Create an intent for the next activity specifying which activity we want to go to
                            Intent intent = new Intent(context, FlagAssignToActivity.class);

                            //Load the extras for the intent
                            intent.putExtra("call_client_id", callClientId);
                            intent.putExtra("assigned_to_username", assignedToUsername);

                            //Start the new activity
                            ((FlagActivity)context).startActivityForResult(intent, 0);
                        }
                    }
            );
        }
    }

    /**
     * Update the date view to match what is currently stored in the due date object.
     */
    private void updateDateView() {
        TextView dateTextView = (TextView) findViewById(R.id.dateTextView);

        //If we have a due date time and we want it to show up on the UI
        if ( dateTextView != null ) {
            // The visible text uses the MEDIUM date format, while the tag holds the SHORT format
            // of the same date.
            dateTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(dueCalendar.getTime()));
            dateTextView.setTag(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(dueCalendar.getTime()));
        }
    }

    /**
     * Update the message edit text field if it has already be loaded.
     */
    private void updateMessageField() {
        AppLogger.logStartDebug();

        //Get a reference to the reminder message
        EditText messageEditText = (EditText) findViewById(R.id.reminderMessageField);

        //If we have a reference to this editText and a message, now we can set the value
        if ( messageEditText != null && message != null ) {
            //Put the message in the field
            messageEditText.setText(message);
        }

        AppLogger.logEnd();
    }

    /**
     * Update the reminder offset text with the information for the currently selected due date time.
     */
    private void updateOffsetView() {
        // offsetPosition must be a valid index into both arrays, or the lookups below throw
        // ArrayIndexOutOfBoundsException.
        TextView reminderOffsetTextView = (TextView) findViewById(R.id.reminderOffsetTextView);

        //If we found this then we can go ahead and update the view
        if ( reminderOffsetTextView != null ) {
            //Get the selectable array of offset values for the user to select from
            String[] arraySpinner = getResources().getStringArray(R.array.flag_reminder_offset_text);
            String[] valuesArray = getResources().getStringArray(R.array.flag_reminder_offset_values);

            //Set the text display on the view to match the selected value
            reminderOffsetTextView.setText(arraySpinner[offsetPosition]);

            //Set the tag to the currently selected reminder offset value
            reminderOffsetTextView.setTag(valuesArray[offsetPosition]);
        }
    }

    /**
     * Update the time view to match what is currently stored in the our time date object.
     */
    private void updateTimeView() {
        TextView timeTextView = (TextView) findViewById(R.id.timeTextView);

        //If we have a due date time and we want it to show up on the UI
        if ( timeTextView != null ) {
            //Update the display of the due date
            timeTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(dueCalendar.getTime()));

            // Text and tag hold the same SHORT time string.
            timeTextView.setTag(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(dueCalendar.getTime()));
        }
    }

    /**
     * Find the reminder offset position based on the value we found in the database.
     */
    public void findOffsetPosition() {
        // reminderOffset must be non-null, because the comparison unboxes it, and every value must
        // parse as an integer. With values 5, 15, 30 and reminderOffset 30, offsetPosition becomes
        // 2. If nothing matches, offsetPosition keeps its previous value.
        AppLogger.logStartDebug();

        //First we need to get the value array for the selection indexes
        String[] valuesArray = getResources().getStringArray(R.array.flag_reminder_offset_values);
        Boolean itemFound = false;

        //Walk through the list and for the item that matches our member value
        for ( int i = 0; i < valuesArray.length; i++ ) {
            //If we found a match
            if ( Integer.parseInt(valuesArray[i]) == reminderOffset ) {
                //Capture this position
                offsetPosition = i;
                itemFound = true;
                break;
            }
        }

        //If we found what we expected we are done
        if ( itemFound ) {
            AppLogger.debug("selectedOffsetPosition found in value array");
        } else {
            AppLogger.debug("selectedOffsetPosition not found, using to default");
        }

        AppLogger.logEnd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any returned extras are applied and saved whatever the requestCode and resultCode are. A
        // missing key leaves that assignee field null.
        AppLogger.logStartDebug();

        //If the intent is null then we went into a error condition
        if ( intent != null ) {
            //If the extras are null response accordingly
            Bundle extras = intent.getExtras();

            //If we got the expect bundle of extras from our activity, then take the action requested
            if ( extras != null ) {
                //Load our member objects with the extracted information
                assignedToName = extras.getString("assign_to_name");
                assignedToUsername = extras.getString("assign_to_username");

                //Print to our system log what our activity result stuff contains
                AppLogger.debug("Returned from assignment selection with these results, assign_to_name="+assignedToName+" and assign_to_username="+assignedToUsername);

                //Update our assigned to UI field, we've made a change
                updateAssignedUser();

                //Same function as when the done button is pressed, save the flag details right away
                AppLogger.debug("Same function as Done button");
                // Same save as the Done button, using the current due and reminder times and the
                // field's message, but this activity stays open afterwards.
                CallFlagHandler callFlag = new CallFlagHandler(this);
                Boolean results = callFlag.setFlag(callClientId, dueCalendar.getTimeInMillis(), reminderCalendar.getTimeInMillis(), reminderOffset, assignedToUsername, assignedToName, getReminderMessage());

                //If it looks like we where successful then log the event
                if ( results ) {
                    AppUtils.logSelectContent(activity, R.id.toolbarButton, R.string.firebase_due_date_created, R.string.firebase_add);

                    AppLogger.debug("Successfully saved transaction to set the call flag details");
                } else {
                    AppLogger.error("Setting call flag details failed");
                }
            } else {
                AppLogger.debug("Bundle was null");
            }
        } else {
            AppLogger.debug("Intent was null");
        }

        AppLogger.logEnd();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the content to the flag activity
        setContentView(R.layout.activity_flag);

        //Get any parameters that where passed into our activity
        Intent intent = getIntent();
        // With no bundle or no call_client_id the activity finishes at once, before any view is
        // filled or any handler is set.
        Bundle extras = intent.getExtras();

        //Keep this activity as the context
        context = this;

        //Keep this activity as the activity
        activity = this;

        //If we where passed any extras then load the extra information
        if ( extras != null ) {
            //Get the client id of the call from the extras
            callClientId = extras.getString("call_client_id");

            //If we where passed a call_id, let's just assume it is valid for now
            if ( callClientId != null ) {
                AppLogger.debug("Starting flag activity for call with client_id of " + callClientId);
                CallRepository callRepository = new CallRepository(this);
                Cursor callCursor = callRepository.findCallByClientId(callClientId);
                AppLogger.debug("Records found for call client_id: " + callCursor.getCount());

                // These flags decide below whether the stored times are kept or replaced by the
                // one-hour default.
                Boolean dueDateExists = false;
                Boolean reminderExists = false;

                //If we found a record in the database, then we have a due date time and/or message to display, otherwise use defaults
                if ( callCursor.getCount() > 0 ) {
                    Long callId = callCursor.getLong(callCursor.getColumnIndex("_id"));
                    //Get the flag record of the call from the database
                    CallFlagHandler callFlagHandler = new CallFlagHandler(this);
                    FlagRecord flag = callFlagHandler.getFlag(callId);

                    //If we were able to get the flag record then we will use its values
                    if ( flag != null ) {
                        AppLogger.debug("flagged=" + flag.flagged);
                        AppLogger.debug("due=" + flag.due);
                        AppLogger.debug("message=" + flag.message);
                        AppLogger.debug("reminder=" + flag.reminder);
                        AppLogger.debug("reminder_offset=" + flag.reminderOffset);
                        AppLogger.debug("assigned_to_username=" + flag.assignedToUsername);
                        AppLogger.debug("assigned_to_name=" + flag.assignedToName);

                        // A due of null, zero or below counts as no stored due date.
                        if ( flag.due != null && flag.due > 0L ) {
                            //Convert the TimeStamp number into a date object so that we can parse into useable information
                            Date due = new Date();
                            due.setTime(flag.due);

                            //Create a new calendar object to manage the due date time
                            dueCalendar = Calendar.getInstance();
                            dueCalendar.setTime(due);

                            AppLogger.debug("dueDateTime from database is set to: "+dueCalendar.getTime());

                            dueDateExists = true;
                        }

                        // The stored reminder time is used only when its offset is positive. An
                        // offset of 0 drops the stored reminder in favour of the default.
                        if ( flag.reminderOffset != null && flag.reminderOffset > 0 ) {
                            Date reminder = new Date();
                            reminder.setTime(flag.reminder);

                            reminderCalendar = Calendar.getInstance();
                            reminderCalendar.setTime(reminder);

                            AppLogger.debug("reminderDateTime from database is set to: "+reminderCalendar.getTime());

                            reminderOffset = flag.reminderOffset;

                            // Must run after reminderOffset is assigned, since findOffsetPosition
                            // compares against it.
                            findOffsetPosition();

                            reminderExists = true;
                        }

                        // The literal text "null" is treated the same as no message.
                        if ( flag.message != null && !flag.message.equals("null") ) {
                            message = flag.message;
                        }

                        //If both the assigned to user name and name are not empty
                        if ( flag.assignedToUsername != null && flag.assignedToName != null && !flag.assignedToUsername.equals("") && !flag.assignedToName.equals("") ) {
                            assignedToUsername = flag.assignedToUsername;
                            assignedToName = flag.assignedToName;
                        }
                    } else {
                        AppLogger.debug("Unable to load flag object from DB");
                    }
                }

                //Close the call cursor
                callCursor.close();

                //If the due date does not exist, then default the due date to something (1 hour from current time)
                if ( !dueDateExists ) {
                    //Create a new calendar object to manage the due date time
                    dueCalendar = createDefaultDueCalendar();
                }

                //If the reminder does not exist, then default the reminder to something (the due time)
                if ( !reminderExists ) {
                    //Create a new calendar object to manage the reminder date time
                    reminderCalendar = (Calendar) dueCalendar.clone();
                }

                //If we where not able to find and offset value then we need to default the offset to 15 minutes
                if ( reminderOffset == null ) {
                    // Default offset of 15 minutes. offsetPosition is not changed here, and the
                    // default reminderCalendar is moved to 15 minutes before the due time.
                    reminderOffset = 15;
                    reminderCalendar.add(Calendar.MINUTE, reminderOffset * -1);
                }

                //Update all of the various fields on the UI to match the captured information
                updateDateView();
                // The views are filled only after the due time, reminder and offset all have
                // values, because these update methods read them.
                updateTimeView();
                updateAssignedUser();
                updateOffsetView();
                updateMessageField();

                //Find all of the controles that we need for the UI update
                ImageButton backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
                TextView titleTextView = (TextView) findViewById(R.id.toolbarText);
                Button actionButton = (Button) findViewById(R.id.toolbarButton);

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

                    //Set the text for the activity button
                    actionButton.setText(R.string.done);

                    //Show the top action button
                    actionButton.setVisibility(View.VISIBLE);

                    //Add the click handler for the done button
                    actionButton.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    AppLogger.debug("Done button clicked");
                                    CallFlagHandler callFlag = new CallFlagHandler(v.getContext());
                                    // Saves, then closes with result code 1 whether or not setFlag
                                    // succeeded. A failed save is only logged.
                                    Boolean results = callFlag.setFlag(callClientId, dueCalendar.getTimeInMillis(), reminderCalendar.getTimeInMillis(), reminderOffset, assignedToUsername, assignedToName, getReminderMessage());

                                    //If it looks like we where successful then log the event
                                    if ( results ) {
                                        AppUtils.logSelectContent(activity, R.id.toolbarButton, R.string.firebase_due_date_created, R.string.firebase_add);

                                        AppLogger.debug("Successfully saved transaction to set the call flag details");
                                    } else {
                                        AppLogger.error("Setting call flag details failed");
                                    }

                                    //Return to the calling activity
                                    setResult(1);
                                    finish();
                                }
                            }
                    );
                }
            } else {
                AppLogger.error("call_client_id was null, unable to proceed");

                finish();
            }
        } else {
            AppLogger.error("No extras passed with intent, unable to determine the call_client_id");

            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logStartDebug();

        // Runs on every resume, not just the first, so the screen is reported each time the
        // activity returns to the foreground.
        AppUtils.setCurrentScreen(this, R.string.firebase_due_date);

        AppLogger.logEnd();
    }

    /**
     * Call our date picker fragment using the information stored in our date time object.
     *
     * @param view the view that cause this method to be invoke
     */
    public void showDatePickerDialog(View view) {
        AppLogger.logStartDebug();

        //Instantiate our date picker dialog fragment
        DatePickerFragment newFragment = new DatePickerFragment();

        //Create a bundle so that we can pass the due date information to our fragment
        Bundle args = new Bundle();

        //Pass in the information that the fragment can use the dates and time for the date picker
        args.putInt("default_year", dueCalendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is passed as 0. onDateSet writes the received
        // month straight back into MONTH.
        args.putInt("default_month", dueCalendar.get(Calendar.MONTH));
        args.putInt("default_day", dueCalendar.get(Calendar.DAY_OF_MONTH));

        //Pass the bundle of information into the fragment
        newFragment.setArguments(args);

        //Show the date picker dialog
        newFragment.show(getSupportFragmentManager(), "datePickerFragment");

        AppLogger.logEnd();
    }


    /**
     * Show the reminder offset picker dialog.
     *
     * @param view the view that cause this method to be invoke
     */
    public void showOffsetPickerDialog(View view) {
        AppLogger.logStartDebug();

        //Instantiate our reminder dialog dialog fragment
        FlagReminderDialogFragment newFragment = new FlagReminderDialogFragment();

        //Create an empty bundle of arguments for our fragment
        Bundle args = new Bundle();

        // The offset picker receives an empty bundle, so the current offset position is not passed
        // to it.
        newFragment.setArguments(args);

        //Show the reminder offset picker dialog
        newFragment.show(getSupportFragmentManager(), "flagOffsetPickerFragment");

        AppLogger.logEnd();
    }

    /**
     * Call our time picker fragment using the information stored in our date time object.
     *
     * @param view the view that cause this method to be invoke
     */
    public void showTimePickerDialog(View view) {
        AppLogger.logStartDebug();

        //Instantiate our time picker dialog fragment
        TimePickerFragment newFragment = new TimePickerFragment();

        //Create a bundle so that we can pass the due date / time information to our fragment
        Bundle args = new Bundle();

        //Pass in the information that the fragment can use the dates and time for the date picker
        args.putInt("default_hour", dueCalendar.get(Calendar.HOUR_OF_DAY));
        // The date fields are passed to the time picker as well, so it has the full due date.
        args.putInt("default_minute", dueCalendar.get(Calendar.MINUTE));
        args.putInt("default_year", dueCalendar.get(Calendar.YEAR));
        args.putInt("default_month", dueCalendar.get(Calendar.MONTH));
        args.putInt("default_day", dueCalendar.get(Calendar.DAY_OF_MONTH));

        //Pass the bundle of information into the fragment
        newFragment.setArguments(args);

        //Show the due date time picker dialog
        newFragment.show(getSupportFragmentManager(), "timePickerFragment");

        AppLogger.logEnd();
    }

    /**
     * The method that will be called when the date has been selected by the user
     * from our date picker fragment.
     *
     * @param year  the integer year that was selected
     * @param month the integer month of year that was selected
     * @param day   the integer day of month that was selected
     */
    public void onDateSet(int year, int month, int day) {
        // Only the date fields change, and the time of day is kept. The reminder is then
        // recomputed from the new due date using the current offset position.
        AppLogger.logStartDebug();

        AppLogger.debug("Date selected: " + year + "-" + month + "-" + day);

        //Change the due date calendar instance to match the new date
        dueCalendar.set(Calendar.YEAR, year);
        dueCalendar.set(Calendar.MONTH, month);
        dueCalendar.set(Calendar.DAY_OF_MONTH, day);

        //Update our date view to show the newly set date
        updateDateView();

        //Call the on offset selected method to update the reminder date time member variable
        //based on the due date time member variable
        onOffsetSelected(offsetPosition);

        AppLogger.logEnd();
    }

    /**
     * The method that will be called when an item is selected by the user
     * from our dialog fragment.
     *
     * @param position the integer position of the item in the list that was selected
     */
    public void onOffsetSelected(int position) {
        // The reminder is always rebuilt from a copy of the due time, so due 14:00 with offset 15
        // gives 13:45. position must be a valid index into flag_reminder_offset_values.
        AppLogger.logStartDebug();

        //Set our reminder to the selected due date information
        reminderCalendar = (Calendar)dueCalendar.clone();

        //Get the value array for the selected item
        String[] valuesArray = getResources().getStringArray(R.array.flag_reminder_offset_values);

        //Set the reminder offset member variable based on the value selected
        reminderOffset = Integer.parseInt(valuesArray[position]);

        //Change the reminder date calendar instance to match the new date, use the reminder offset
        //setting to set the time back by the number of minutes defined by changing the reminder offset
        reminderCalendar.add(Calendar.MINUTE, reminderOffset * -1);

        AppLogger.debug("reminderDateTime is set to: "+reminderCalendar.getTime());
        AppLogger.debug("reminderOffset is set to: "+reminderOffset);

        //Save the position that we know the reminder offset member variable is in context with
        offsetPosition = position;

        AppLogger.debug("Selected item was in position: " + position);

        //Update our offset view to show the newly selected offset
        updateOffsetView();

        AppLogger.logEnd();
    }

    /**
     * The method that will be called when the time has been selected by the user
     * from our time picker fragment.
     *
     * @param hourOfDay the integer hour of day that was selected
     * @param minute    the integer minute of hour that was selected
     */
    public void onTimeSet(int hourOfDay, int minute) {
        // Only hour and minute change. Seconds and milliseconds keep whatever the calendar already
        // held, and the reminder is then recomputed from the new due time.
        AppLogger.logStartDebug();

        AppLogger.debug("Time selected: " + hourOfDay + ":" + minute);

        //Change the due date calendar instance to match the new time
        dueCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        dueCalendar.set(Calendar.MINUTE, minute);

        //Update our time view to show the newly set time
        updateTimeView();

        //Call the on offset selected method to update the reminder date time member variable
        //based on the due date time member variable
        onOffsetSelected(offsetPosition);

        AppLogger.logEnd();
    }
}
