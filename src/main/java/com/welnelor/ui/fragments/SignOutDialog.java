/*
 * Asks the user to confirm signing out. Confirming runs CacheSyncAdapter.disableSync and
 * clearAllData, clears AuthPreferences, and disconnects the application's socket. It then closes
 * the task's activities and starts welcomeActivity. The cancel button's listener is empty, so
 * cancelling only closes the dialog.
 */
package com.welnelor.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.welcomeActivity;
import com.welnelor.utility.AppLogger;

import io.socket.client.Socket;

public class SignOutDialog extends DialogFragment {

    /**
     * Application context, set in onCreateDialog before the buttons are built and read later by
     * the OK handler.
     */
    Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();

        AppLogger.logStartDebug();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.signout_confirm_heading);
        builder.setMessage(R.string.signout_confirm_body);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The sync and data clearing run before the socket is touched and before the
                // activities are closed.
                CacheSyncAdapter.disableSync(context);

                CacheSyncAdapter.clearAllData(context);

                AuthPreferences.clearAll(context);

                // The application context must be a MainApplication for this cast to succeed. Any
                // other Application class throws ClassCastException here.
                MainApplication mainApplication = (MainApplication) context;
                Socket socketClient = mainApplication.getSocket();

                // Keep disconnecting until the socket reports it is no longer connected
                if (socketClient != null) {
                    while (socketClient.connected()) {
                        AppLogger.debug("Socket connected, disconnecting...");
                        socketClient.disconnect();
                    }
                }

                Intent intent = new Intent(context, welcomeActivity.class);
                // finishAffinity needs getActivity() to be non-null when OK is pressed.
                // welcomeActivity is started from this fragment after the task's activities are
                // finished.
                getActivity().finishAffinity();
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
        });

        AppLogger.logEnd();
        return builder.create();
    }
}
