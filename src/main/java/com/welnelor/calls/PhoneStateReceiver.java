package com.welnelor.calls;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.welnelor.MainApplication;
import com.welnelor.account.AppPreferences;
import com.welnelor.utility.AppLogger;

/**
 * Follows each call through the phone-state broadcasts: the first state of a call queues and
 * reports it, later states update it, and idle reports its end and takes it off the queue. The
 * call's notification is posted on every change, and the call is recorded while off hook when
 * recording is on.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
      return;
    }
    // An app that may read the call log gets each state twice, with and without the number
    if (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
      return;
    }

    String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    int state = TelephonyManager.EXTRA_STATE_RINGING.equals(extraState) ? TelephonyManager.CALL_STATE_RINGING
            : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState) ? TelephonyManager.CALL_STATE_OFFHOOK
            : TelephonyManager.CALL_STATE_IDLE;
    CallStateEvent event = new CallStateEvent(state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    AppLogger.debug("Phone state: " + event.toString());

    CallRecordQueueDb queue = ((MainApplication) context.getApplicationContext()).getCallManager();
    CallRecord record;
    if (queue.isNewCall(event)) {
      // Idle with no call in progress
      if (state == TelephonyManager.CALL_STATE_IDLE) {
        return;
      }
      record = queue.addCallRecord(event);
      CallRecordSyncHelper.onCallAdded(record, context);
    } else {
      record = queue.getCallRecordByNumber(event.getNumber());
      queue.updateCallRecordState(record, event);
    }

    Boolean recordingReady = false;
    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
      CallRecordSyncHelper.enableDurationTracking();
      if (new AppPreferences(context).getCallRecording()) {
        Intent audioIntent = new Intent(context, AudioService.class);
        audioIntent.putExtra("callRecord", record);
        audioIntent.putExtra("action", "startRecording");
        ContextCompat.startForegroundService(context, audioIntent);
      }
    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
      // AudioService is bound while the call's notification is ongoing
      IBinder binder = peekService(context, new Intent(context, AudioService.class));
      if (binder != null) {
        AudioService audioService = ((AudioService.LocalBinder) binder).getService();
        // Only a call recorded since the last hang-up holds the recorder's binding
        boolean recorded = audioService.bound;
        audioService.stopRecording();
        recordingReady = recorded && audioService.isRecording();
      }
      CallRecordSyncHelper.onCallUpdated(record, context);
      queue.removeCallRecord(record);
    }

    NotificationManagerCompat.from(context).notify(record.getClientId().hashCode(),
            CallNotificationBuilder.buildNotification(context, record, recordingReady,
                    state == TelephonyManager.CALL_STATE_RINGING).build());
  }
}
