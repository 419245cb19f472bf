/*
 * Confirmation dialog for deleting a call: OK calls deleteCall on the host, which must be a
 * CallDetailsActivity, and Cancel only closes the dialog.
 */
package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welnelor.R;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.utility.AppLogger;

public class DeleteCallDialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLogger.logStartDebug();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.call_delete_confirm_heading);
        builder.setMessage(R.string.call_delete_confirm_body);

        builder.setPositiveButton(R.string.ok,

            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((CallDetailsActivity) getActivity()).deleteCall();
                }
            }
        );

        builder.setNegativeButton(R.string.cancel,

            new DialogInterface.OnClickListener() {
                // Empty listener: the dialog dismisses itself and nothing is deleted.
                @Override public void onClick(DialogInterface dialog, int id) { }
            }
        );

        AppLogger.logEnd();

        return builder.create();
    }
}
