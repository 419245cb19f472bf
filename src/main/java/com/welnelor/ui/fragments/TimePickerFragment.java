/*
 * Shows a time picker and passes a chosen future time to FlagActivity. With arguments, the picker
 * starts at default_hour and default_minute, and onTimeSet combines the chosen time with
 * default_day, default_month and default_year. Without arguments, it starts at the current time
 * and onTimeSet ignores the choice. The 24-hour mode follows the device setting.
 */
package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welnelor.ui.FlagActivity;

import java.util.Calendar;

public class TimePickerFragment
        extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TimePickerDialog timePickerDialog;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without these keys start the
            // picker at 0:00.
            int defaultHour = bundle.getInt("default_hour");
            int defaultMinute = bundle.getInt("default_minute");
            timePickerDialog = new TimePickerDialog(
                    getActivity(),
                    this,
                    defaultHour,
                    defaultMinute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        } else {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            timePickerDialog = new TimePickerDialog(
                    getActivity(),
                    this,
                    hour,
                    minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Without arguments nothing is checked or passed on, so the chosen time is dropped.
        Bundle bundle = getArguments();


        if (bundle != null) {
            int defaultDay = bundle.getInt("default_day");
            // default_month goes straight into Calendar.MONTH, which counts from 0, so 2 means
            // March.
            int defaultMonth = bundle.getInt("default_month");
            int defaultYear = bundle.getInt("default_year");

            Calendar currentTime = Calendar.getInstance();
            // Both calendars start at the current instant. Fields that are not set below, such as
            // seconds, keep their current values in chosenTime.
            Calendar chosenTime = Calendar.getInstance();

            chosenTime.set(Calendar.DAY_OF_MONTH, defaultDay);
            chosenTime.set(Calendar.MONTH, defaultMonth);
            chosenTime.set(Calendar.YEAR, defaultYear);
            chosenTime.set(Calendar.HOUR_OF_DAY, hour);
            chosenTime.set(Calendar.MINUTE, minute);

            // Only a time in the future is passed on to FlagActivity
            if (chosenTime.getTimeInMillis() <= currentTime.getTimeInMillis()) {
                Toast.makeText(getActivity(), "Invalid Time", Toast.LENGTH_LONG).show();
            } else {
                // The cast requires the result of getActivity() to be a FlagActivity or null.
                FlagActivity flagActivity = (FlagActivity) getActivity();
                if (flagActivity != null) {
                    // Only the hour and minute reach FlagActivity. The date from the arguments is
                    // used only for the future-time check.
                    flagActivity.onTimeSet(hour, minute);
                }
            }
        }
    }
}
