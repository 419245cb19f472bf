/*
 * List dialog of reminder offsets taken from the flag_reminder_offset_text array; the tapped row's
 * index goes to the host FlagActivity's onOffsetSelected.
 */
package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welnelor.R;
import com.welnelor.ui.FlagActivity;

public class FlagReminderDialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setItems(R.array.flag_reminder_offset_text, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                FlagActivity flagActivity = (FlagActivity) getActivity();
                // The call is skipped when getActivity() returns null.
                if (flagActivity != null) {
                    // which is the zero-based position in the string array, so the array order
                    // defines what each index means.
                    flagActivity.onOffsetSelected(which);
                }
            }
        });

        return builder.create();
    }
}
