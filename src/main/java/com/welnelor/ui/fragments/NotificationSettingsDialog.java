package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welnelor.ui.NotificationSettingsActivity;

/**
 * Single-choice settings picker. The Bundle from i() must hold "title", "elementId",
 * "listArrayId", "valueArrayId" and "currentValue".
 */
public class NotificationSettingsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(d());

        // A missing int key reads as 0, so an absent "currentValue" preselects the first item.
        final int elementId = i().getInt("elementId");
        final int listArrayId = i().getInt("listArrayId");
        final int valueArrayId = i().getInt("valueArrayId");
        int currentValueIndex = i().getInt("currentValue");

        builder.b(i().getString("title"));

        builder.setSingleChoiceItems(listArrayId, currentValueIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pass the selected item to the activity
                NotificationSettingsActivity act = (NotificationSettingsActivity) d();
                // The host must be a NotificationSettingsActivity or this cast throws on the first
                // tap; id is the index of the tapped item.
                act.onSettingSelected(elementId, listArrayId, valueArrayId, id);
            }
        });

        // Create the AlertDialog object and return it
        return builder.a();
    }
}
