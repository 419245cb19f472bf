/*
 * Asks the user to confirm a phone call and, on Call, starts an ACTION_CALL intent for the number.
 * The number is given through setPhoneNumber before the dialog is shown, gets a plus prefix, and
 * is saved in the instance state so that a recreated dialog still shows it.
 */
package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welnelor.R;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class CallNumberDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Bundle key that keeps the number across recreation.
     */
    private static final String KEY_PHONE_NUMBER = "phoneNumber";

    private String phoneNumber;

    public void setPhoneNumber(String phoneNumber) {
        // The plus prefix is added only here; a value restored from the bundle was already
        // prefixed when it was saved.
        this.phoneNumber = AppUtils.addPlusPrefix(phoneNumber);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHONE_NUMBER, phoneNumber);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the field is empty, so the saved number is read back before the
            // message is built.
            phoneNumber = savedInstanceState.getString(KEY_PHONE_NUMBER);
        }

        // Use the Builder class for convenient dialog construction
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.phone_call);
        builder.setMessage(getResources().getString(R.string.do_you_want_to_call) + " " + phoneNumber + "?");

        builder.setPositiveButton(R.string.call,

            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    AppLogger.debug("Dialing number: " + phoneNumber);

                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // requires the CALL_PHONE permission.
                    Uri number = Uri.parse("tel:" + phoneNumber);
                    Intent callIntent = new Intent(Intent.ACTION_CALL, number);

                    startActivity(callIntent);
                }
            }
        );

        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    AppLogger.debug("Cancel button touched");
                }
            }
        );

        return builder.create();
    }
}
