package com.welnelor.calls;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.welnelor.R;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

/**
 * Builds the per-call notification. Its content link and share, tag and flag actions all carry the
 * record's client id.
 */
public class CallNotificationBuilder {

  public static Integer touchToOpenMessageId = R.string.touch_to_open;
  public static Integer recordingReadyMessageId = R.string.your_call_recording_is_ready;

  public static NotificationCompat.Builder buildNotification(
          Context context,
          CallRecord callRecord,
          Boolean recordingReady,
          Boolean isIncoming
  ) {

    AppLogger.debug(
            "Build " + callRecord.toString()
    );

    // isIncoming chooses DEFAULT_ALL with PRIORITY_HIGH; otherwise DEFAULT_LIGHTS with
    // PRIORITY_MIN.
    AppLogger.debug("Should popup: " + (isIncoming ? "true" : "false"));

    Resources resources = context.getResources();
    CallReport callReport = new CallReport(callRecord, context);
    String clientId = callRecord.getClientId();
    Integer auxState = callRecord.getState();
    String auxNumber = callReport.getNumber();
    String auxName = "";

    if (auxNumber != null) {
      final String contactId = AppUtils.getContactIdByPhone(context, auxNumber);
      // A contact id of the literal string "null" is treated the same as no contact.
      if (contactId != null && !contactId.equals("null")) {
        auxName = AppUtils.getContactDisplayName(context, contactId);
      }
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(
            context,
            context.getPackageName()
    );

    builder.setDefaults(
            isIncoming ? Notification.DEFAULT_ALL : Notification.DEFAULT_LIGHTS
    );

    builder.setSmallIcon(R.drawable.icon_bw);
    builder.setColor(Color.rgb(49, 170, 226));
    builder.setPriority(isIncoming ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN);
    builder.setAutoCancel(
            auxState == TelephonyManager.CALL_STATE_IDLE
    );

    builder.setOngoing(
            auxState != TelephonyManager.CALL_STATE_IDLE
    );

    builder.setShowWhen(false);

    builder.setContentTitle(
            buildNotificationText(
                    callReport.getNumber(),
                    auxState,
                    callReport.getDisposition(),
                    auxName,
                    context
            )
    );

    Integer resId = recordingReady ? recordingReadyMessageId : touchToOpenMessageId;
    CharSequence text = resources.getString(resId);
    builder.setContentText(text);

    PendingIntent contentIntent = buildContentIntent(context, "note", clientId);
    builder.setContentIntent(contentIntent);

    PendingIntent actionIntent = buildActionIntent(context, "share", clientId, auxState);
    builder.addAction(R.drawable.group_icon, resources.getString(R.string.share).toUpperCase(), actionIntent);

    actionIntent = buildActionIntent(context, "tag", clientId, auxState);
    builder.addAction(R.drawable.tag_icon, resources.getString(R.string.tag).toUpperCase(), actionIntent);

    actionIntent = buildActionIntent(context, "flag", clientId, auxState);
    builder.addAction(R.drawable.flag_icon, resources.getString(R.string.flag).toUpperCase(), actionIntent);

    return builder;
  }

  private static String buildNotificationText(String number, Integer state, String disposition, String name, Context context) {

    String text;
    Resources resources = context.getResources();

    // Null, empty or "-"-prefixed numbers show as withheld. A contact name replaces only a real
    // number.
    if (number == null || number.isEmpty() || number.startsWith("-")) {
      number = resources.getString(R.string.withheld);
    } else {
      if (name != null && !name.isEmpty()) {
        number = name;
      }
    }

    if (state == TelephonyManager.CALL_STATE_IDLE) {
      // disposition must be non-null once the state is idle. "NO ANSWER" fails the endsWith test
      // and is caught by the next branch.
      if (disposition.endsWith("ANSWERED")) {
        text = String.format(resources.getString(R.string.call_with_name_ended), number);
      } else if (disposition.equals("NO ANSWER")) {
        text = String.format(resources.getString(R.string.unanswered_call_with_name), number);
      } else {
        text = String.format(resources.getString(R.string.missed_call_with_name), number);
      }
    } else {
      // This connection is local and not kept, so nothing here unbinds the service it binds.
      ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {}

        @Override
        public void onServiceDisconnected(ComponentName name) {}
      };
      // Start the audio service while the call is ongoing, if recording is permitted
      if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
        context.bindService(new Intent(context, AudioService.class), connection, Context.BIND_AUTO_CREATE);
      }
      text = resources.getString(R.string.ongoing_call_with, number);
    }

    return text;
  }

  private static PendingIntent buildContentIntent(Context context, String page, String clientId) {

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addParentStack(MainActivity.class);
    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("welnelor://" + page + "/" + clientId));

    return stackBuilder
            .addNextIntent(linkIntent)
            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent buildActionIntent(Context context, String path, String clientId, Integer callState) {

    Intent intent = new Intent(context.getApplicationContext(), Notify$ActionBroadcastReceiver.class);

    intent.putExtra("clientId", clientId);
    intent.putExtra("path", path);
    intent.putExtra("callState", callState);

    // Extras do not make broadcast intents distinct, so each action per call needs its own request
    // code. Without one, FLAG_UPDATE_CURRENT would overwrite another action's extras. For example,
    // "share" with "ab1" hashes "shareab1".
    int uid = path.concat(clientId).hashCode();

    return PendingIntent.getBroadcast(context.getApplicationContext(), uid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
