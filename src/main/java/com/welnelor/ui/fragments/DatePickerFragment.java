/*
 * Date picker dialog that opens at the date from the default_year, default_month and default_day
 * arguments and passes the chosen date to the host FlagActivity.
 */
package com.welnelor.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.welnelor.ui.FlagActivity;

public class DatePickerFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        Integer year = bundle.getInt("default_year"),
            month = bundle.getInt("default_month"),
            day = bundle.getInt("default_day");

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Minimum set to one second before now, so today stays selectable and earlier days do not.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        return dialog;
    }

    /**
     * Host must be a FlagActivity; month is zero-based, as DatePicker reports it.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        ((FlagActivity)getActivity()).onDateSet(year, month, day);
    }
}
