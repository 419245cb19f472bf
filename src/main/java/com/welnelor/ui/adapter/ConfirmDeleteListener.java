/*
 * Positive-button handler for the group delete dialog; on click it deletes the group whose client
 * id the wrapping DeleteGroupClickListener holds.
 */
package com.welnelor.ui.adapter;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final DeleteGroupClickListener listener;

    ConfirmDeleteListener ( DeleteGroupClickListener listener ) {
        this.listener = listener;
    }

    @Override
    public void onClick ( DialogInterface dialog, int which ) {
        listener.adapter.deleteGroup(listener.clientId);
    }
}
