package com.welnelor.utility;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.sync.CacheSyncAdapter;

import java.nio.ByteBuffer;

import top.oply.opuslib.OpusTool;

/**
 * Records the microphone during a call into an Opus file named <device id>_<call client id>.opus
 * in the recording directory, and links it to its call once the file is complete, as
 * AppUtils.importCallRecordings does for the files found at the first sync. Started and bound by
 * AudioService with the extras call_client_id, callerNameNumber and callStartAt.
 */
public class AudioRecordingService extends Service {

    private static final int SAMPLE_RATE = 16000;
    /**
     * 60 ms of 16-bit mono samples.
     */
    private static final int FRAME_BYTES = 1920;

    private final IBinder binder = new AudioRecordingBinder();
    private volatile boolean recording = false;
    private boolean started = false;
    private Thread recordingThread;
    private String callClientId;
    private String fileName;

    public class AudioRecordingBinder extends Binder {
        public AudioRecordingService getService() {
            return AudioRecordingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logStartDebug();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String callerNameNumber = intent != null ? intent.getStringExtra("callerNameNumber") : null;
            Notification notification = new NotificationCompat.Builder(this, getPackageName() + ".persistent")
                    .setSmallIcon(R.drawable.icon_bw)
                    .setColor(getResources().getColor(R.color.welnelor_picton_blue, null))
                    .setContentTitle(getResources().getString(R.string.ongoing_call_with, callerNameNumber))
                    .setWhen(intent != null ? intent.getLongExtra("callStartAt", System.currentTimeMillis()) : System.currentTimeMillis())
                    .build();
            startForeground(2, notification);
        }

        if (intent != null && !started) {
            startRecording(intent.getStringExtra("call_client_id"));
        }

        AppLogger.logEnd();
        return START_NOT_STICKY;
    }

    private void startRecording(String callClientId) {
        this.callClientId = callClientId;
        fileName = CacheSyncAdapter.getOrCreateDeviceId(this) + "_" + callClientId + ".opus";
        final String path = AppUtils.getRecordingDirectory(this) + "/" + fileName;
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES));

        AppLogger.debug("Recording call to " + path);
        started = true;
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                OpusTool opusTool = new OpusTool();
                opusTool.startRecording(path);
                audioRecord.startRecording();
                ByteBuffer frame = ByteBuffer.allocateDirect(FRAME_BYTES);
                while (recording) {
                    frame.clear();
                    int read = audioRecord.read(frame, FRAME_BYTES);
                    if (read > 0) {
                        opusTool.writeFrame(frame, read);
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                opusTool.stopRecording();
            }
        });
        recordingThread.start();
    }

    /**
     * Returns once the file is complete.
     */
    public void stopRecording() {
        recording = false;
        if (recordingThread != null) {
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                AppLogger.warn("Interrupted while finishing the recording");
            }
            recordingThread = null;
            new CallRepository(this).setRecordingFile(callClientId, fileName);
        }
    }

    /**
     * Whether a recording was made since the last reset.
     */
    public boolean isStarted() {
        return started;
    }

    public void resetState() {
        stopRecording();
        started = false;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }
}
