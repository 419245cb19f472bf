package com.welnelor.calljobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.TestBackend;
import com.welnelor.providers.TranscriptionsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.ContactNotesActivity;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.AudioPlayerService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import top.oply.opuslib.OpusTool;

/** A call's notes: a frequent note, a typed note, delete, all notes; the notes shared as text and the recording as WAV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesJobTest extends CallJobBase {

  static List<String> texts(ViewGroup list) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.noteText)).getText().toString());
    return out;
  }

  /** The chooser's inner share intent, once started. The details screen's request for the contacts permission, which this test does not grant, may reach the queue first; it is passed over. */
  static Intent shared(CallDetailsActivity details) throws Exception {
    waitFor(() -> {
      Intent next;
      while ((next = shadowOf(details).peekNextStartedActivity()) != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()))
        shadowOf(details).getNextStartedActivity();
      return next != null;
    });
    Intent chooser = shadowOf(details).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void notesAndSharingThem() throws Exception {
    String ann = email("ann");
    signIn(ann);
    sync();
    String call = addCall("+15551230061", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 600_000, 30);
    // A 2 s recording as AudioRecordingService leaves it, imported into the call by the sync.
    File recording = new File(AppUtils.getRecordingDirectory(app), CacheSyncAdapter.getOrCreateDeviceId(app) + "_" + call + ".opus");
    OpusTool opus = new OpusTool();
    opus.startRecording(recording.getPath());
    opus.writeFrame(ByteBuffer.allocate(64000), 64000);
    opus.stopRecording();
    shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    sync();
    AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class).create().get();
    shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
        new ComponentName(app, AudioPlayerService.class), player.onBind(null));

    CallDetailsActivity details = openFromCallList(0);
    details.findViewById(R.id.notesTabLabel).performClick();
    idle();
    ViewGroup frequent = details.findViewById(R.id.notesFrequentListLayout);
    assertEquals("Call back", texts(frequent).get(0));
    frequent.getChildAt(0).performClick();
    assertFalse(texts(frequent).contains("Call back"));
    ((EditText) details.findViewById(R.id.noteEntryText)).setText("Wants a demo on Friday");
    details.findViewById(R.id.addNoteImage).performClick();
    ViewGroup notes = details.findViewById(R.id.notesLayout);
    assertEquals(List.of("Call back", "Wants a demo on Friday"), texts(notes));
    assertEquals(View.GONE, details.findViewById(R.id.notesFrequentLayout).getVisibility());
    notes.getChildAt(0).findViewById(R.id.deleteButton).performClick();
    assertEquals(List.of("Wants a demo on Friday"), texts(notes));
    assertEquals(List.of("note/addCallNote", "note/addCallNote", "note/deleteCallNote"), outbox());
    // The notes view was rebuilt at each change, and still one transcription observer is registered.
    assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(TranscriptionsProvider.CONTENT_URI).size());

    details.findViewById(R.id.allUserNotesLayout).performClick();
    ContactNotesActivity all = next(details, ContactNotesActivity.class);
    ListView allNotes = all.findViewById(R.id.callNoteListView);
    waitFor(() -> allNotes.getAdapter() != null);
    assertEquals(1, allNotes.getAdapter().getCount());

    // Share: the notes as text, then the recording as WAV through the FileProvider.
    details.findViewById(R.id.thirdPartShareImage).performClick();
    idle();
    DialogFragment choice = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
    choice.getDialog().findViewById(R.id.button_information).performClick();
    Intent text = shared(details);
    assertEquals("text/plain", text.getType());
    assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("Wants a demo on Friday"));

    details.findViewById(R.id.thirdPartShareImage).performClick();
    idle();
    choice = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
    choice.getDialog().findViewById(R.id.button_recording_file).performClick();
    Intent wav = shared(details);
    assertEquals("audio/wav", wav.getType());
    Uri stream = wav.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.welnelor.providers.FileProvider/recordings/" + recording.getName().replace(".opus", ".wav"), stream.toString());
    assertTrue(new File(recording.getPath().replace(".opus", ".wav")).length() > 44);

    sync();
    assertEquals(List.of(), outbox());
    String onServer = TestBackend.get().documents(ann).get("calls").toString();
    assertTrue(onServer.contains("Wants a demo on Friday"));
    assertFalse(onServer.contains("Call back"));
  }
}
