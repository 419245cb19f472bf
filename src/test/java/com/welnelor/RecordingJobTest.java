package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.fragments.CallDetailsFragment;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.AudioPlayerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;


/** A call's recording played, paused and sought, its folder opened, and deleted, from the notes tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // StartTest's sandbox, so that the one stand-in server is shared
public class RecordingJobTest {
  Application app;

  @Before
  public void setUp() throws Exception {
    app = CallJobSupport.reset();
  }

  @After
  public void tearDown() throws Exception {
    CallJobSupport.stopPlaybackPoll();
  }

  @Test
  public void playPauseSeekOpenFolderAndDelete() throws Exception {
    CallJobSupport.signIn("rec");
    String callId = CallJobSupport.addCall("+441632960001", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60000, 95);
    File recording = CallJobSupport.record(callId);
    CallJobSupport.sync(); // imports the recording into the call

    // The device: a file manager that opens folders, a player that knows the recording's length.
    ComponentName files = new ComponentName("org.example.files", "org.example.files.Browse");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(files);
    IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
    folders.addDataType("resource/folder");
    folders.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(files, folders);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(recording)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    AudioPlayerService player = CallJobSupport.player;
    List<TimerTask> polls = new ArrayList<>();
    TestBackend.setStatic(CallDetailsFragment.class, "playbackTimer", new Timer(true) {
      @Override
      public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        polls.add(task);
        super.scheduleAtFixedRate(task, delay, period);
      }
    });

    CallDetailsActivity details = CallJobSupport.openFromCallList(callId);
    details.findViewById(R.id.notesTabLabel).performClick();
    CallJobSupport.idle();
    View card = details.findViewById(R.id.transcriptionCardView);
    assertEquals(View.VISIBLE, card.getVisibility());
    SeekBar seek = details.findViewById(R.id.playerSeekBar);
    assertEquals(3000, seek.getMax());
    Intent started = shadowOf(app).getNextStartedService();
    assertTrue(started.getStringExtra("media").endsWith(recording.getName()));
    player.onStartCommand(started, 0, 1);

    View play = details.findViewById(R.id.playStopButtonImageButton);
    play.performClick();
    assertTrue(player.isPlaying());
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    CallJobSupport.waitFor(() -> seek.getProgress() == 1000); // the player's poll shows the position
    play.performClick();
    assertFalse(player.isPlaying());
    assertEquals(1000, seek.getProgress());
    play.performClick();
    play.performClick();
    assertFalse(player.isPlaying());

    seek.setProgress(2500);
    shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    CallJobSupport.idle();
    assertEquals(2500, player.getPosition());

    details.findViewById(R.id.transactionMenuButton).performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue(menu.getMenu().findItem(R.id.openFileLocationItem).isVisible());
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.openFileLocationItem));
    Intent folder = shadowOf(details).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, folder.getAction());
    assertEquals(AppUtils.getRecordingDirectory(app), folder.getData().toString());

    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.deleteRecordingItem));
    Dialog confirm = ShadowDialog.getLatestDialog();
    ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    CallJobSupport.idle();
    assertFalse(recording.exists());
    Cursor call = new CallRepository(app).findCallByClientId(callId);
    assertNull(call.getString(call.getColumnIndex("recording_file")));
    call.close();
    assertEquals(View.GONE, details.findViewById(R.id.recordingTranscriptionLayout).getVisibility());

    // Each play polled the player; once the screen is gone, no poll is left running.
    CallJobSupport.detailsScreen.pause().stop().destroy();
    assertEquals(2, polls.size());
    assertEquals(0, polls.stream().filter(TimerTask::cancel).count());
  }
}
