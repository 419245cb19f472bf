package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.welnelor.account.AppPreferences;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.CallDetailsActivity;
import com.welnelor.ui.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A transcription requested from the notes tab, paid with bought credits, uploaded by the sync and its
 * transcript brought back by the sync; and the credit rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranscriptionJobTest {
  Application app;
  String email;

  @Before
  public void setUp() throws Exception {
    app = CallJobSupport.reset();
    email = CallJobSupport.signIn("transcribe");
  }

  String recordedCall(long ago) {
    String callId = CallJobSupport.addCall("+441632960002", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - ago, 40);
    CallJobSupport.record(callId);
    return callId;
  }

  static int status(Application app, String callId) {
    Cursor call = new CallRepository(app).findCallByClientId(callId);
    int status = call.getInt(call.getColumnIndex("transcription_status"));
    call.close();
    return status;
  }

  static CallDetailsActivity notesTab(String callId) throws Exception {
    CallDetailsActivity details = CallJobSupport.openFromCallList(callId);
    details.findViewById(R.id.notesTabLabel).performClick();
    CallJobSupport.idle();
    return details;
  }

  @Test
  public void transcriptRequestedPaidUploadedAndShown() throws Exception {
    String callId = recordedCall(60000);
    CallJobSupport.sync();
    assertEquals(0, (int) new AppPreferences(app).getTranscriptionCredits());
    CallJobSupport.server().addCredits(email, 1); // bought
    CallJobSupport.sync();
    assertEquals(1, (int) new AppPreferences(app).getTranscriptionCredits());

    CallDetailsActivity details = notesTab(callId);
    TextView transcribe = details.findViewById(R.id.transcribeButton);
    assertEquals(View.VISIBLE, transcribe.getVisibility());
    transcribe.performClick();
    assertEquals(1, TransactionLogHelper.getInstance(app).getRecordingsToUpload().size());
    assertEquals(1, status(app, callId));
    TextView text = details.findViewById(R.id.transcriptionText);
    assertEquals(app.getString(R.string.transcribing), text.getText().toString());

    CallJobSupport.sync(); // uploads
    CallJobSupport.waitFor(() -> TransactionLogHelper.getInstance(app).getRecordingsToUpload().isEmpty());
    assertEquals(0, CallJobSupport.server().credits(email));
    CallJobSupport.sync(); // brings the transcript
    assertEquals(2, status(app, callId));
    CallJobSupport.waitFor(() -> text.getText().toString().startsWith("Stand-in transcript of a 96044-byte recording"));
    assertEquals(0, (int) new AppPreferences(app).getTranscriptionCredits());
  }

  /**
   * One credit, two requests before the app hears of the first one's cost: the server answers the second
   * upload 402, the app stops retrying it, offers the transcription again and then refuses it for want of credits.
   */
  @Test
  public void uploadRefusedWith402AndNoCreditsLeft() throws Exception {
    String first = recordedCall(120000), second = recordedCall(60000);
    CallJobSupport.server().addCredits(email, 1);
    CallJobSupport.sync();
    notesTab(first).findViewById(R.id.transcribeButton).performClick();
    notesTab(second).findViewById(R.id.transcribeButton).performClick();
    assertEquals(2, TransactionLogHelper.getInstance(app).getRecordingsToUpload().size());

    CallJobSupport.sync(); // the first is uploaded and paid
    CallJobSupport.waitFor(() -> TransactionLogHelper.getInstance(app).getRecordingsToUpload().size() == 1);
    CallJobSupport.sync(); // the second is refused
    CallJobSupport.waitFor(() -> TransactionLogHelper.getInstance(app).getRecordingsToUpload().isEmpty());
    CallJobSupport.waitFor(() -> status(app, second) == 0);
    assertEquals(0, CallJobSupport.server().credits(email));
    assertEquals(0, (int) new AppPreferences(app).getTranscriptionCredits());
    CallJobSupport.sync();
    assertEquals(2, status(app, first));
    assertEquals(0, status(app, second));

    CallDetailsActivity details = notesTab(second);
    details.findViewById(R.id.transcribeButton).performClick();
    Intent dialog = shadowOf(details).getNextStartedActivity();
    assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
    assertEquals("out_of_transcription_credits", dialog.getStringExtra("action"));
    assertTrue(TransactionLogHelper.getInstance(app).getRecordingsToUpload().isEmpty());
    assertEquals(0, status(app, second));
  }
}
