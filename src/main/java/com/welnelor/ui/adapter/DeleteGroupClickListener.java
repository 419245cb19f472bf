/*
 * Shows a yes/no confirmation dialog when a group's trash icon is tapped. Yes hands off to
 * ConfirmDeleteListener, which reads this listener's adapter and clientId fields to call
 * GroupsAdapter.deleteGroup; No only closes the dialog.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.welnelor.R;

class DeleteGroupClickListener implements View.OnClickListener {

    /**
     * Package-visible so ConfirmDeleteListener can reach the adapter and client id after the
     * dialog closes.
     */
    final GroupsAdapter adapter;
    final Context context;
    final String clientId;

    DeleteGroupClickListener ( GroupsAdapter adapter, Context context, String clientId ) {
        this.adapter = adapter;
        this.context = context;
        this.clientId = clientId;
    }

    @Override
    public void onClick(View v) {
        final AlertDialog.Builder deleteGroupDialogue;

        // On Lollipop and later the dialog gets the platform Material alert theme; older releases
        // fall back to the default builder theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deleteGroupDialogue = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            deleteGroupDialogue = new AlertDialog.Builder(context);
        }

        deleteGroupDialogue.setTitle( R.string.are_you_sure );
        deleteGroupDialogue.setMessage ( R.string.group_delete_warning );

        deleteGroupDialogue.setPositiveButton ( android.R.string.yes, new ConfirmDeleteListener(DeleteGroupClickListener.this) );

        deleteGroupDialogue.setNegativeButton ( android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick ( DialogInterface dialog, int which ) {
                // Do nothing.
            }
        } );

        deleteGroupDialogue.setIcon ( android.R.drawable.ic_dialog_alert );

        //Then show the ugly truth
        deleteGroupDialogue.show();
    }
}
