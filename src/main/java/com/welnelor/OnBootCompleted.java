/*
 * Broadcast receiver that only writes two debug log lines, the second with the intent's action,
 * and starts no other work.
 */
package com.welnelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnelor.utility.AppLogger;

public class OnBootCompleted extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("On Boot Completed Received");
        AppLogger.debug( "getAction=" + intent.getAction());
    }
}
