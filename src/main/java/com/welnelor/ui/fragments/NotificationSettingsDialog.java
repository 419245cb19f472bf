package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welnelor.ui.NotificationSettingsActivity;

/**
 * Single-choice settings picker. The Bundle from getArguments() must hold "title", "elementId",
 * "listArrayId", "valueArrayId" and "currentValue".
 */
public class NotificationSettingsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A missing int key reads as 0, so an absent "currentValue" preselects the first item.
        final int elementId = getArguments().getInt("elementId");
        final int listArrayId = getArguments().getInt("listArrayId");
        final int valueArrayId = getArguments().getInt("valueArrayId");
        int currentValueIndex = getArguments().getInt("currentValue");

        builder.setTitle(getArguments().getString("title"));

        builder.setSingleChoiceItems(listArrayId, currentValueIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pass the selected item to the activity
                NotificationSettingsActivity act = (NotificationSettingsActivity) getActivity();
                // The host must be a NotificationSettingsActivity or this cast throws on the first
                // tap; id is the index of the tapped item.
                act.onSettingSelected(elementId, listArrayId, valueArrayId, id);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
