package com.welnelor.calls;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welnelor.R;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.AudioRecordingService;

/**
 * Holds the binding to AudioRecordingService. bound marks that a bind is under way or done.
 */
public class AudioService extends Service {
  public AudioRecordingService recordingService;
  boolean bound = false;
  private Boolean recordingState = false;
  IBinder binder = new LocalBinder();

  private ServiceConnection connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      AudioRecordingService.AudioRecordingBinder binder = (AudioRecordingService.AudioRecordingBinder) service;
      recordingService = binder.getService();
      bound = true;
      AppLogger.debug("AudioRecordingService has been bound");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      recordingService = null;
      bound = false;
    }
  };

  public class LocalBinder extends Binder {
    public AudioService getService() {
      return AudioService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return this.binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppLogger.logStartDebug();
    // From API 26 on, the service goes to the foreground with notification id 1 before any action
    // is handled. The channel id is the package name plus ".persistent".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getPackageName() + ".persistent")
          .setSmallIcon(R.drawable.icon_bw)
          .setColor(getResources().getColor(R.color.welnelor_picton_blue, null))
          .setContentTitle(getResources().getText(R.string.call_connection));

      Notification notification = notificationBuilder.build();
      final int SERVICE_ID = 1;
      startForeground(SERVICE_ID, notification);
    }

    final Bundle extras = intent.getExtras();
    if (extras != null) {
      final CallRecord callRecord = (CallRecord) extras.getSerializable("callRecord");
      final String action = extras.getString("action");
      AppLogger.error("Action=" + action);
      // Nothing happens unless both callRecord and action are present. Unknown actions are
      // ignored.
      if (callRecord != null && action != null) {

        switch (action) {
          case "startRecording":
            startRecording(callRecord);
            break;
          case "resetState":
            if (bound && recordingService != null) {
              recordingService.resetState();
            }
            break;
        }
      }
    }

    AppLogger.logEnd();
    // Not sticky: the system does not restart the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  public void startRecording(final CallRecord callRecord) {
    AppLogger.logStartDebug();
    // A null or blank number is shown as "Withheld".
    final String callerNameNumber = callRecord.getNumber() != null && !callRecord.getNumber().trim().equals("") ? callRecord.getNumber()
        : "Withheld";
    if (bound) {
      AppLogger.debug("Service already bound, not doing it again");
    } else {
      AppLogger.debug("Call recording enabled, starting audio recording");
      final Intent audioRecordingIntent = new Intent(this, AudioRecordingService.class);
      audioRecordingIntent.putExtra("call_client_id", callRecord.getClientId());
      audioRecordingIntent.putExtra("callerNameNumber", callerNameNumber);
      audioRecordingIntent.putExtra("callStartAt", callRecord.getStartAt());
      // The recording service is started and bound only while this service is reported running.
      if (AppUtils.isServiceRunning(this, AudioService.class)) {
        android.support.v4.content.ContextCompat.startForegroundService(this, audioRecordingIntent);
        if (!bound) {
          // Set before bindService so a second call made before onServiceConnected does not bind
          // again.
          bound = true;
          bindService(audioRecordingIntent, connection, Context.BIND_AUTO_CREATE);
        }
      }
    }

    AppLogger.logEnd();
  }

  public void stopRecording() {
    AppLogger.logStartDebug();
    if (recordingService != null) {
      AppLogger.debug("Call recording is enabled, stopping audio recording");
      recordingService.stopRecording();
      if (bound) {
        // Read after stopRecording and before the recording service stops; isRecording returns
        // this saved value.
        recordingState = recordingService.isStarted();
        recordingService.stopSelf();
        bound = false;
        unbindService(connection);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          stopForeground(true);
        } else {
          stopSelf();
        }
      }
    }

    AppLogger.logEnd();
  }

  public boolean isRecording() {
    return recordingState;
  }
}
