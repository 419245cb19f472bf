/*
 * Registers two notification channels on Android 8.0 (API 26) and later: one at maximum importance
 * whose id is the package name, and a persistent one at minimum importance whose id adds
 * ".persistent". Both use the app name as their name and description.
 */
package com.welnelor.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welnelor.R;

/**
 * Create the required notification channels for Oreo - has no effect on older versions
 */
public class NotificationChannels {

  public static void createChannels(Context context)
  {

    // NotificationChannel exists only from API 26, so older devices return before touching it.
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }

    NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

    // create android channel
    NotificationChannel androidChannel = new NotificationChannel(context.getPackageName(),
            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MAX);

    // Create persistent notification channel
    NotificationChannel androidPersistentChannel = new NotificationChannel(context.getPackageName() + ".persistent",
            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);

    androidChannel.setDescription(context.getString(R.string.app_name));
    androidPersistentChannel.setDescription(context.getString(R.string.app_name));


    // Registering an id that already exists does not create a second channel, so this can run on
    // each start.
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(androidChannel);
      notificationManager.createNotificationChannel(androidPersistentChannel);
    }
  }
}
