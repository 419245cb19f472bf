package com.welnelor.calls;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welnelor.utility.AppLogger;

public class Notify$ActionBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intentIn) {
    AppLogger.debug("On action on receive");
    final Intent intentOut = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("welnelor://" + intentIn.getStringExtra("path") + "/" + intentIn.getStringExtra("clientId")));
    // Needed to start an activity from a non-activity context.
    intentOut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Closes the notification shade so the opened screen is visible.
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    // Cancel the notification only when the call state is 0
    final int state = intentIn.getIntExtra("callState", 0);
    // A missing callState defaults to 0, so the notification is cancelled.
    if (state == 0) {
      final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mNotificationManager != null) {
        // The notification id is the clientId's String hashCode, so it must match the id used when
        // the notification was posted.
        mNotificationManager.cancel(intentIn.getStringExtra("clientId").hashCode());
      } else {
        AppLogger.error("Notification manager was null");
      }
    }

    context.getApplicationContext().startActivity(intentOut);
  }
}
