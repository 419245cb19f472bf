package com.welnelor.utility;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one recording, given as the "media" extra (a file:// URL). Starting the service loads the
 * recording; playback begins with resumePlayback. Positions are in milliseconds.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnCompletionListener {

    private final IBinder binder = new AudioPlayerBinder();
    private MediaPlayer player;
    private boolean completed = false;

    public class AudioPlayerBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logStartDebug();

        String media = intent != null ? intent.getStringExtra("media") : null;
        if (media != null) {
            releasePlayer();
            completed = false;
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(this, Uri.parse(media));
                player.prepare();
            } catch (IOException | RuntimeException e) {
                AppLogger.warn("Unable to load " + media + ": " + e.getMessage());
                releasePlayer();
            }
        }

        AppLogger.logEnd();
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        completed = true;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isCompleted() {
        return completed;
    }

    public void pausePlayback() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public void resumePlayback() {
        if (player != null) {
            completed = false;
            player.start();
        }
    }

    public int getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void setPosition(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
